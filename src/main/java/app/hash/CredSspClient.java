/*
 * Runs the client side of a CredSSP exchange over ASN.1 streams, using an NTLM session for tokens,
 * sealing and signatures. authenticate makes three round trips in a fixed order: an NTLM negotiate
 * token, then the NTLM answer to the server's challenge together with the sealed public key, then
 * the sealed domain, user and password once the server's echo of the key checks out. readTsRequest
 * and writeTsRequest convert between TsRequest objects and DER sequences with context tags 0 to 3.
 * The ntlm field is set by authenticate, and the three name getters delegate to it.
 */
package app.hash;

import app.ntlm.NtlmSession;
import app.core.error.ProtocolException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.BERTaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

public final class CredSspClient {
  /**
   * Null until authenticate runs, so the name getters throw NullPointerException if called before
   * it.
   */
  private NtlmSession ntlm;
  /**
   * Holds the server's reply carrying the NTLM challenge; authenticate's local variable of the
   * same name shadows it.
   */
  private TsRequest tsRequest;

  /**
   * Reads one object and casts it to a sequence, so any other top-level type throws
   * ClassCastException. Tag 0 only prints a warning below version 2, tags 2 and 3 fill authInfo
   * and pubKeyAuth, tag 5 is skipped and any other tag throws IllegalArgumentException.
   */
  private TsRequest readTsRequest(ASN1InputStream derIn) throws IOException {
    ASN1Sequence seq = (ASN1Sequence) derIn.readObject();

    List negoList = new ArrayList();
    TsRequest ts = new TsRequest();
    Enumeration en = seq.getObjects();
    while (en.hasMoreElements()) {
      ASN1TaggedObject obj =
          ASN1TaggedObject.getInstance(
              en.nextElement());
      switch (obj.getTagNo()) {
        case 0:
          int version =
              ASN1Integer.getInstance(obj, true).getValue().intValue();
          if (version < 2) {
            System.err.println("Unsupported TSRequest verion: " + version);
          }
          break;
        case 1:
          ASN1Sequence negov;

          // With an explicit tag, the base object is wrapped as the single element of a new
          // sequence, BER or DER to match the tagged object.
          if (obj.isExplicit()) {
            negov =
                (obj instanceof BERTaggedObject
                    ? new BERSequence(obj.getExplicitBaseObject()) : new DERSequence(obj.getExplicitBaseObject()));
          } else {
            // With an implicit tag, the base must already be a sequence.
            if((obj.getBaseObject() instanceof ASN1Sequence)) {
              negov = (ASN1Sequence)obj.getBaseObject();
            } else {
              throw new IllegalArgumentException("unknown object in getInstance: " + obj.getClass().getName());
            }
          }

          // Each element must be a sequence whose first element is a sequence whose first element
          // is an explicitly tagged octet string. Only that first token is taken from each
          // element, and an empty level throws.
          Enumeration negoe = negov.getObjects();
          while (negoe.hasMoreElements()) {
            ASN1Sequence s = ASN1Sequence.getInstance(negoe.nextElement());
            Enumeration itemElements = s.getObjects();
            if (itemElements.hasMoreElements()) {
              ASN1Sequence tokenSeq = ASN1Sequence.getInstance(itemElements.nextElement());
              Enumeration tokenElements = tokenSeq.getObjects();
              if (tokenElements.hasMoreElements()) {
                ASN1TaggedObject objx = (ASN1TaggedObject) tokenElements.nextElement();
                negoList.add( ASN1OctetString.getInstance(objx, true).getOctets() );
              } else {
                throw new RuntimeException("More negotionation Token data needed");
              }
            } else {
              throw new RuntimeException("Negotionation Token data needed");
            }
          }
          break;
        case 2:
          ts.authInfo = ASN1OctetString.getInstance(obj, true).getOctets();
          break;
        case 3:
          ts.pubKeyAuth = ASN1OctetString.getInstance(obj, true).getOctets();
          break;
        case 5:
          // clientNonce: servers of CredSSP version 5 and up send it back even to a version 2 client
          break;
        default:
          throw new IllegalArgumentException("Invalid tag");
      }
    }
    // negoTokens stays null when no token was found, which authenticate checks for.
    if ( negoList.size() > 0 ) {
      ts.negoTokens = (byte[][]) negoList.toArray(new byte[0][]);
    }
    return ts;
  }

  /**
   * Always writes version 2 under tag 0 and adds the other fields only when they are non-null.
   * Each token is wrapped as SEQUENCE { [0] OCTET STRING }, and all of them go in one sequence
   * under tag 1, so one token gives [0] 2, [1] SEQ { SEQ { [0] token } }.
   */
  private static void writeTsRequest(TsRequest tsreq, ASN1OutputStream derOut)
      throws IOException {
    ASN1EncodableVector top = new ASN1EncodableVector();
    top.add(new DERTaggedObject(0, new ASN1Integer(2L)));
    if (tsreq.negoTokens != null) {
      ASN1EncodableVector layer2 = new ASN1EncodableVector();

      for (int i = 0; i < tsreq.negoTokens.length; i++) {
        ASN1EncodableVector layer3 = new ASN1EncodableVector();
        layer3.add(new DERTaggedObject(0, new DEROctetString(tsreq.negoTokens[i])));
        layer2.add(new DERSequence(layer3));
      }
      top.add(new DERTaggedObject(1, new DERSequence(layer2)));
    }
    if (tsreq.authInfo != null) {
      top.add(new DERTaggedObject(2, new DEROctetString(tsreq.authInfo)));
    }
    if (tsreq.pubKeyAuth != null) {
      top.add(new DERTaggedObject(3, new DEROctetString(tsreq.pubKeyAuth)));
    }
    derOut.writeObject(new DERSequence(top));
  }

  /**
   * Errors of any kind, including IOException, leave this method unchecked through sneakyThrow.
   */
  public final void authenticate(
      String domain,
      String username,
      String password,
      byte[] publicKey,
      ASN1OutputStream derOut,
      ASN1InputStream derIn, String workstation) {
    try {
      ntlm = new NtlmSession(domain, username, password, workstation);

      TsRequest tsRequest = new TsRequest();
      tsRequest.negoTokens = new byte[1][];
      tsRequest.negoTokens [0] = NtlmSession.createNegotiate();
      tsRequest.authInfo = null;
      tsRequest.pubKeyAuth = null;
      writeTsRequest(tsRequest, derOut);
      // The request must be flushed before reading, or the server never sees it and the read
      // blocks.
      derOut.flush();

      this.tsRequest = readTsRequest(derIn);
      if (this.tsRequest.negoTokens == null) {
        throw new RuntimeException("Negotiation tokens expected in CredSSP TSRequest.");
      }
      // Exactly one token is required, because it is the challenge passed to ntlm.authenticate.
      if (this.tsRequest.negoTokens.length != 1) {
        throw new RuntimeException("Unexpected number of negotokens in CredSSP TSRequest: " + this.tsRequest.negoTokens.length);
      }

      tsRequest = new TsRequest();
      tsRequest.negoTokens = new byte[1][];
      tsRequest.negoTokens[0] = ntlm.authenticate(this.tsRequest.negoTokens[0]);
      tsRequest.authInfo = null;
      // The buffer is 16 bytes longer than the key, and the signature is copied into its first 16
      // bytes.
      tsRequest.pubKeyAuth = new byte[publicKey.length + 16];
      ntlm.encrypt(publicKey, tsRequest.pubKeyAuth, publicKey.length);
      System.arraycopy(ntlm.sign(publicKey, publicKey.length), 0, tsRequest.pubKeyAuth, 0, 16);
      writeTsRequest(tsRequest, derOut);
      derOut.flush();

      TsRequest pubKeyResponse;
      try {
        // A failed read at this point is reported as a likely credential problem.
        pubKeyResponse = readTsRequest(derIn);
      } catch (IOException e) {
        e.printStackTrace();
        throw new ProtocolException(e.getMessage() + "\n\n" + "Wrong credentials or credentials were not provided(You have to when using Netwrok Level Authentication).");
      }

      if (pubKeyResponse.pubKeyAuth == null) {
        throw new RuntimeException("PubKeyAuth expected in TsRequest.");
      }
      // At least one byte past the 16-byte signature is needed, because echobody[0] is read below;
      // a length of exactly 16 would give an empty array.
      if (pubKeyResponse.pubKeyAuth.length <= 16) {
        throw new ProtocolException("Invalid public key from the server");
      }

      // Decrypts in place over the bytes after the signature length, then checks the signature
      // against the same buffer.
      ntlm.decrypt(pubKeyResponse.pubKeyAuth, pubKeyResponse.pubKeyAuth, pubKeyResponse.pubKeyAuth.length - 16);
      ntlm.verify(pubKeyResponse.pubKeyAuth, pubKeyResponse.pubKeyAuth.length - 16, pubKeyResponse.pubKeyAuth);

      // The server echoes our public key with its first byte incremented by one
      byte[] echobody = new byte[pubKeyResponse.pubKeyAuth.length - 16];
      System.arraycopy(pubKeyResponse.pubKeyAuth, 16, echobody, 0, echobody.length);
      // Byte arithmetic wraps, so an echoed 0x00 becomes 0xFF again; a key starting 0x30 is echoed
      // as 0x31 and restored to 0x30.
      echobody[0]--;

      if (!(Arrays.equals(publicKey, echobody))) {
        throw new ProtocolException("Invalid public key from the server");
      }

      // Domain, user and password go under tags 0, 1 and 2 as UTF-16LE octet strings, and a null
      // or empty value becomes an empty octet string.
      ASN1EncodableVector passwordCreds = new ASN1EncodableVector();
      passwordCreds.add(new DERTaggedObject(0, new DEROctetString(toUtf16Le(domain))));
      passwordCreds.add(new DERTaggedObject(1, new DEROctetString(toUtf16Le(username))));
      passwordCreds.add(new DERTaggedObject(2, new DEROctetString(toUtf16Le(password))));

      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      // One DER stream over one byte buffer serves both encodings; the reset before the second
      // write keeps the password sequence out of the credentials bytes.
      ASN1OutputStream ao = ASN1OutputStream.create(bo, "DER");
      ao.writeObject(new DERSequence(passwordCreds));
      ao.flush();
      byte[] passwordCredsBytes = bo.toByteArray();

      ASN1EncodableVector tsCredentials = new ASN1EncodableVector();
      // Credential type 1, with the encoded password sequence wrapped as an octet string under tag
      // 1.
      tsCredentials.add(new DERTaggedObject(0, new ASN1Integer(1L)));
      tsCredentials.add(new DERTaggedObject(1, new DEROctetString(passwordCredsBytes)));
      bo.reset();
      ao.writeObject(new DERSequence(tsCredentials));
      ao.flush();
      byte[] tsCredentialsBytes = bo.toByteArray();

      // Only authInfo is set, so the written request holds just the version and tag 2; it uses the
      // same 16-byte signature prefix as pubKeyAuth.
      tsRequest = new TsRequest();
      tsRequest.authInfo = new byte[tsCredentialsBytes.length + 16];
      ntlm.encrypt(tsCredentialsBytes, tsRequest.authInfo, tsCredentialsBytes.length);
      System.arraycopy(ntlm.sign(tsCredentialsBytes, tsCredentialsBytes.length), 0, tsRequest.authInfo, 0, 16);
      writeTsRequest(tsRequest, derOut);
      derOut.flush();
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Null and empty strings both give a zero-length array; otherwise each char becomes two bytes,
   * low byte first, without a byte-order mark, so "ab" gives 61 00 62 00.
   */
  private static final byte[] toUtf16Le(String s) throws UnsupportedEncodingException {
    return ((s == null) || (s.length() <= 0))
            ? new byte[0]
            : s.getBytes("UTF-16LE");
  }

    public final String getDnsDomainName() {
      return ntlm.getDnsDomainName();
    }

    public final String getDomainName() {
      return ntlm.getDomainName();
    }

    public final String getComputerName() {
      return ntlm.getComputerName();
    }

  /** Rethrows any throwable without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so the original throwable propagates unchanged; the method never
    // returns, and its return type only lets callers write "throw sneakyThrow(...)".
    throw (T) thrown;
  }
}
