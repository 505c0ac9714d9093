/*
 * Builds one DER TSRequest standing for the server's reply, feeds it to CredSspClient as its input
 * stream, and collects everything the client writes in a buffer. It then parses the first two
 * TSRequests written and checks their version, their NTLM message types and the pubKeyAuth field.
 */
package app.hash;

import static org.junit.Assert.assertEquals;

import app.ntlm.NtlmSessionTest;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.junit.Test;

/** TSRequest coding (MS-CSSP 2.2.1) through the first two rounds against a scripted server. */
public class CredSspClientTest {

  /**
   * Element 1 is assumed to be negoTokens [1]; its first NegoData item wraps the NTLM message in
   * an explicit [0] octet string.
   */
  static byte[] token(ASN1Sequence ts) {
    ASN1Sequence nego = ASN1Sequence.getInstance(ASN1TaggedObject.getInstance(ts.getObjectAt(1)).getExplicitBaseObject());
    ASN1Sequence item = ASN1Sequence.getInstance(nego.getObjectAt(0));
    return ASN1OctetString.getInstance(ASN1TaggedObject.getInstance(item.getObjectAt(0)), true).getOctets();
  }

  @Test
  public void negotiateThenAuthenticateWithPublicKeyProof() throws Exception {
    // The reply is TSRequest { version [0] 2, negoTokens [1] { { negoToken [0] CHALLENGE } } }.
    ASN1EncodableVector item = new ASN1EncodableVector(), items = new ASN1EncodableVector(), ts = new ASN1EncodableVector();
    item.add(new DERTaggedObject(0, new DEROctetString(NtlmSessionTest.CHALLENGE)));
    items.add(new DERSequence(item));
    ts.add(new DERTaggedObject(0, new ASN1Integer(2)));
    ts.add(new DERTaggedObject(1, new DERSequence(items)));
    byte[] reply = new DERSequence(ts).getEncoded();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The length matters here: the 286-byte pubKeyAuth checked below is these 270 bytes plus a
    // 16-byte signature.
    byte[] key = new byte[270];
    // Only RuntimeException is caught, so a checked failure still fails the test; whatever was
    // written before the failure stays in out.
    try {
      new CredSspClient().authenticate("Domain", "User", "Password", key,
          ASN1OutputStream.create(out, "DER"), new ASN1InputStream(new ByteArrayInputStream(reply)), "WS");
    } catch (RuntimeException expected) {
      // the scripted server has no third message
    }
    ASN1InputStream sent = new ASN1InputStream(out.toByteArray());
    ASN1Sequence first = (ASN1Sequence) sent.readObject(), second = (ASN1Sequence) sent.readObject();
    assertEquals(2, ASN1Integer.getInstance(ASN1TaggedObject.getInstance(first.getObjectAt(0)), true).intValueExact());
    // Byte 8 of an NTLM message is the low byte of its type: 1 for negotiate, 3 for authenticate.
    assertEquals(1, token(first)[8]);
    assertEquals(3, token(second)[8]);
    // Index 2 comes right after version and negoTokens, so this also requires that no authInfo [2]
    // was sent.
    ASN1TaggedObject pubKeyAuth = ASN1TaggedObject.getInstance(second.getObjectAt(2));
    assertEquals(3, pubKeyAuth.getTagNo());
    byte[] auth = ASN1OctetString.getInstance(pubKeyAuth, true).getOctets();
    assertEquals(286, auth.length);
    // A leading 1 matches the version field that sign writes first.
    assertEquals(1, auth[0]);
  }
}
