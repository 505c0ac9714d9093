package app.hash;

import app.ntlm.NtlmSession;
import app.error.ProtocolException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.a.a.ah;
import org.a.a.al;
import org.a.a.az;
import org.a.a.bd;
import org.a.a.bh;
import org.a.a.bm;
import org.a.a.bs;
import org.a.a.e;
import org.a.a.i;
import org.a.a.p;
import org.a.a.t;
import org.a.a.y;

/**
 * Client side of a three-message CredSSP exchange over NTLM: a negotiate token, then the NTLM
 * reply plus a public-key proof, then the encrypted credentials.
 */
public final class CredSspClient {
  private NtlmSession ntlm;
  private TsRequest tsRequest;

  /**
   * Only fields whose tags appear are set; the rest stay null. Tag 0 is the version, 1 the token
   * list, 2 authInfo and 3 pubKeyAuth. Any other tag throws.
   */
  private TsRequest readTsRequest(i derIn) throws IOException {
    bs seq = (bs) derIn.b();

    List negoList = new ArrayList();
    TsRequest ts = new TsRequest();
    Enumeration en = seq.c();
    while (en.hasMoreElements()) {
      y obj =
          bm.a(
              en.nextElement());
      switch (obj.c()) {
        case 0:
          int version =
              az.a(obj).c().intValue();
          // A version below 2 only prints a warning, and parsing goes on.
          if (version < 2) {
            System.err.println("Unsupported TSRequest verion: " + version);
          }
          break;
        case 1:
          t negov;

          if (obj.d()) {
            negov =
                (obj instanceof al
                    ? new ah(obj.j()) : new bs(obj.j()));
          } else {
            if((obj.j() instanceof t)) {
              negov = (t)obj.j();
            } else {
              throw new IllegalArgumentException("unknown object in getInstance: " + obj.getClass().getName());
            }
          }

          Enumeration negoe = negov.c();
          // Each list entry must hold at least one token element, or this throws. Only its first
          // element is kept.
          while (negoe.hasMoreElements()) {
            bs s = bs.a(negoe.nextElement());
            Enumeration itemElements = s.c();
            if (itemElements.hasMoreElements()) {
              bs tokenSeq = bs.a(itemElements.nextElement());
              Enumeration tokenElements = tokenSeq.c();
              if (tokenElements.hasMoreElements()) {
                y objx = (y) tokenElements.nextElement();
                negoList.add( bd.a(objx).d() );
              } else {
                throw new RuntimeException("More negotionation Token data needed");
              }
            } else {
              throw new RuntimeException("Negotionation Token data needed");
            }
          }
          break;
        case 2:
          ts.authInfo = bd.a(obj).d();
          break;
        case 3:
          ts.pubKeyAuth = bd.a(obj).d();
          break;
        default:
          throw new IllegalArgumentException("Invalid tag");
      }
    }
    // negoTokens stays null when no token arrived, which authenticate checks for.
    if ( negoList.size() > 0 ) {
      ts.negoTokens = (byte[][]) negoList.toArray(new byte[0][]);
    }
    return ts;
  }

  /**
   * Version 2 is always written. The other fields are written in tag order, and only when
   * non-null.
   */
  private static void writeTsRequest(TsRequest tsreq, p derOut)
      throws IOException {
    e top = new e();
    top.a(new bm(0, new az(2L)));
    if (tsreq.negoTokens != null) {
      e layer2 = new e();

      for (int i = 0; i < tsreq.negoTokens.length; i++) {
        e layer3 = new e();
        layer3.a(new bm(0, new bd(tsreq.negoTokens[i])));
        layer2.a(new bh(layer3));
      }
      top.a(new bm(1, new bh(layer2)));
    }
    if (tsreq.authInfo != null) {
      top.a(new bm(2, new bd(tsreq.authInfo)));
    }
    if (tsreq.pubKeyAuth != null) {
      top.a(new bm(3, new bd(tsreq.pubKeyAuth)));
    }
    derOut.a(new bh(top));
  }

  public final void authenticate(
      String domain,
      String username,
      String password,
      byte[] publicKey,
      p derOut,
      i derIn, String workstation) {
    try {
      ntlm = new NtlmSession(domain, username, password, workstation);

      TsRequest tsRequest = new TsRequest();
      tsRequest.negoTokens = new byte[1][];
      tsRequest.negoTokens [0] = NtlmSession.createNegotiate();
      tsRequest.authInfo = null;
      tsRequest.pubKeyAuth = null;
      writeTsRequest(tsRequest, derOut);
      derOut.a();

      this.tsRequest = readTsRequest(derIn);
      if (this.tsRequest.negoTokens == null) {
        throw new RuntimeException("Negotiation tokens expected in CredSSP TSRequest.");
      }
      // Exactly one server token is accepted, and it feeds ntlm.authenticate.
      if (this.tsRequest.negoTokens.length != 1) {
        throw new RuntimeException("Unexpected number of negotokens in CredSSP TSRequest: " + this.tsRequest.negoTokens.length);
      }

      tsRequest = new TsRequest();
      tsRequest.negoTokens = new byte[1][];
      tsRequest.negoTokens[0] = ntlm.authenticate(this.tsRequest.negoTokens[0]);
      tsRequest.authInfo = null;
      // The signature fills the first 16 bytes, so the buffer is the key length plus 16. A
      // 270-byte key gives 286 bytes.
      tsRequest.pubKeyAuth = new byte[publicKey.length + 16];
      ntlm.encrypt(publicKey, tsRequest.pubKeyAuth, publicKey.length);
      System.arraycopy(ntlm.sign(publicKey, publicKey.length), 0, tsRequest.pubKeyAuth, 0, 16);
      writeTsRequest(tsRequest, derOut);
      derOut.a();

      TsRequest pubKeyResponse;
      try {
        pubKeyResponse = readTsRequest(derIn);
      } catch (IOException e) {
        e.printStackTrace();
        throw new ProtocolException(e.getMessage() + "\n\n" + "Wrong credentials or credentials were not provided(You have to when using Netwrok Level Authentication).");
      }

      if (pubKeyResponse.pubKeyAuth == null) {
        throw new RuntimeException("PubKeyAuth expected in TsRequest.");
      }
      // At least one byte must follow the 16-byte signature, or echobody[0] would be out of range.
      if (pubKeyResponse.pubKeyAuth.length <= 16) {
        throw new ProtocolException("Invalid public key from the server");
      }

      // Decryption is in place, and the length excludes the 16-byte signature.
      ntlm.decrypt(pubKeyResponse.pubKeyAuth, pubKeyResponse.pubKeyAuth, pubKeyResponse.pubKeyAuth.length - 16);
      ntlm.verify(pubKeyResponse.pubKeyAuth, pubKeyResponse.pubKeyAuth.length - 16, pubKeyResponse.pubKeyAuth);

      // The server echoes our public key with its first byte incremented by one
      byte[] echobody = new byte[pubKeyResponse.pubKeyAuth.length - 16];
      System.arraycopy(pubKeyResponse.pubKeyAuth, 16, echobody, 0, echobody.length);
      echobody[0]--;

      if (!(Arrays.equals(publicKey, echobody))) {
        throw new ProtocolException("Invalid public key from the server");
      }

      // Domain, user and password go under tags 0 to 2 as UTF-16LE.
      e passwordCreds = new e();
      passwordCreds.a(new bm(0, new bd(toUtf16Le(domain))));
      passwordCreds.a(new bm(1, new bd(toUtf16Le(username))));
      passwordCreds.a(new bm(2, new bd(toUtf16Le(password))));

      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      p ao = new p(bo);
      ao.a(new bh(passwordCreds));
      ao.a();
      byte[] passwordCredsBytes = bo.toByteArray();

      e tsCredentials = new e();
      tsCredentials.a(new bm(0, new az(1L)));
      tsCredentials.a(new bm(1, new bd(passwordCredsBytes)));
      // bo is reset so the second encoding doesn't start with the first.
      bo.reset();
      ao.a(new bh(tsCredentials));
      ao.a();
      byte[] tsCredentialsBytes = bo.toByteArray();

      tsRequest = new TsRequest();
      // This uses the same layout as pubKeyAuth: a 16-byte signature, then the encrypted body.
      tsRequest.authInfo = new byte[tsCredentialsBytes.length + 16];
      ntlm.encrypt(tsCredentialsBytes, tsRequest.authInfo, tsCredentialsBytes.length);
      System.arraycopy(ntlm.sign(tsCredentialsBytes, tsCredentialsBytes.length), 0, tsRequest.authInfo, 0, 16);
      writeTsRequest(tsRequest, derOut);
      derOut.a();
    } catch (Throwable thrown) {
      // Checked exceptions pass through unchanged rather than being wrapped.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * null and "" both yield an empty array.
   */
  private static final byte[] toUtf16Le(String s) throws UnsupportedEncodingException {
    return ((s == null) || (s.length() <= 0))
            ? new byte[0]
            : s.getBytes("UTF-16LE");
  }

    public final String getDomain() {
      return ntlm.getDnsDomainName();
    }

    public final String getUsername() {
      return ntlm.getDomainName();
    }

    public final String getPassword() {
      return ntlm.getComputerName();
    }

  /** Rethrows any throwable without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
