/*
 * Runs NtlmSession through one authenticate call with its random source replaced by reflection. It
 * checks the resulting message against values recomputed here with HMAC-MD5 and RC4, and against
 * fixed expected bytes. A second test encodes a Type3Message directly to check where the MIC
 * lands. CHALLENGE is public so the CredSSP test can reuse it.
 */
package app.ntlm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

/** MS-NLMP 4.2.4: NTLMv2 with User/Domain/Password, client challenge aa..., random session key 55.... */
public class NtlmSessionTest {

  /**
   * Spaces are stripped first; an odd digit count drops the last digit, because length / 2 rounds
   * down.
   */
  static byte[] hex(String s) {
    s = s.replace(" ", "");
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return b;
  }

  // 4.2.4.3 CHALLENGE_MESSAGE
  public static final byte[] CHALLENGE = hex("4e544c4d53535000 02000000 0c000c0038000000 33828ae2 0123456789abcdef"
      + "0000000000000000 2400240044000000 060070170000000f"
      + "530065007200760065007200"
      + "02000c0044006f006d00610069006e00 01000c00530065007200760065007200 00000000");
  /**
   * NTLMv2 one-way key for the test credentials: the HMAC key for recomputing the proof and the
   * session base key.
   */
  static final byte[] NTOWFV2 = hex("0c868a403bfd7a93a3001ef22ef02e3f");

  /**
   * Feeds a and then b, so the server challenge and blob are hashed as one joined input without
   * copying.
   */
  static byte[] hmac(byte[] key, byte[] a, byte[] b) throws Exception {
    Mac m = Mac.getInstance("HmacMD5");
    m.init(new SecretKeySpec(key, "HmacMD5"));
    m.update(a);
    return m.doFinal(b);
  }

  /**
   * Reads a security buffer at offset at: a 2-byte length, then a 4-byte payload offset at at+4,
   * both little-endian; the mask keeps lengths over 32767 positive.
   */
  static byte[] field(byte[] msg, int at) {
    ByteBuffer b = ByteBuffer.wrap(msg).order(ByteOrder.LITTLE_ENDIAN);
    int len = b.getShort(at) & 0xffff, off = b.getInt(at + 4);
    return Arrays.copyOfRange(msg, off, off + len);
  }

  @Test
  public void authenticateSealAndSignMatchPublishedValues() throws Exception {
    NtlmSession s = new NtlmSession("Domain", "User", "Password", "COMPUTER");
    Field f = NtlmSession.class.getDeclaredField("random");
    f.setAccessible(true);
    // 8-byte requests get aa and every other size gets 55, so the client challenge and random
    // session key match the expected bytes.
    f.set(s, new SecureRandom() {
      @Override public void nextBytes(byte[] b) { Arrays.fill(b, (byte) (b.length == 8 ? 0xaa : 0x55)); }
    });
    byte[] msg = s.authenticate(CHALLENGE);
    assertEquals("Domain", s.getDomainName());
    assertEquals("Server", s.getComputerName());
    assertEquals(3, msg[8]);
    // 4.2.4.2.1 LMv2 response
    assertArrayEquals(hex("86c35097ac9cec102554764a57cccc19 aaaaaaaaaaaaaaaa"), field(msg, 12));
    byte[] nt = field(msg, 20);
    // The NT response is the 16-byte proof followed by the blob; HMAC(NTOWFv2, server challenge ||
    // blob) must reproduce the proof.
    byte[] proof = Arrays.copyOf(nt, 16), blob = Arrays.copyOfRange(nt, 16, nt.length);
    assertArrayEquals(hmac(NTOWFV2, hex("0123456789abcdef"), blob), proof);
    assertArrayEquals("User".getBytes(StandardCharsets.UTF_16LE), field(msg, 36));
    // The encrypted random session key opens under the session base key to the 55... key.
    Cipher rc4 = Cipher.getInstance("ARCFOUR");
    // Session base key = HMAC(NTOWFv2, proof); it decrypts the field at offset 52.
    rc4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hmac(NTOWFV2, new byte[0], proof), "ARCFOUR"));
    assertArrayEquals(hex("55555555555555555555555555555555"), rc4.doFinal(field(msg, 52)));
    // 4.2.4.4 GSS_WrapEx: seal then sign "Plaintext"
    byte[] plain = "Plaintext".getBytes(StandardCharsets.UTF_16LE), out = new byte[16 + plain.length];
    s.encrypt(plain, out, plain.length);
    assertArrayEquals(hex("54e50165bf1936dc996020c1811b0f06fb5f"), Arrays.copyOfRange(out, 16, out.length));
    assertArrayEquals(hex("010000007fb38ec5c55d497600000000"), s.sign(plain, plain.length));
  }

  @Test
  public void authenticateWithMicCarriesItBeforeThePayload() throws Exception {
    Type3Message m = new Type3Message();
    m.mic = hex("000102030405060708090a0b0c0d0e0f");
    m.user = "User";
    byte[] msg = m.encode().toByteArray();
    // The MIC sits at bytes 72..88, inside the fixed part before the payload, while the user field
    // at 36 still resolves into the payload.
    assertArrayEquals(m.mic, Arrays.copyOfRange(msg, 72, 88));
    assertArrayEquals("User".getBytes(StandardCharsets.UTF_16LE), field(msg, 36));
  }
}
