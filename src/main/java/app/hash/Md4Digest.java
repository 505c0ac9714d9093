/*
 * Computes a 16-byte MD4 digest through the MessageDigest engine methods. Input gathers in a
 * 64-byte buffer, and each full block is read as 16 little-endian words and mixed into four state
 * words by three rounds of 16 steps. engineDigest pads with 0x80, zeros and the 64-bit bit count,
 * writes the state out little-endian and resets. The byte total in count sets the buffer fill
 * level (count % 64) for both update methods, and clone copies state, buffer and count so a copy
 * can finish on its own.
 */
package app.hash;

import java.security.MessageDigest;

/** MD4 */
public final class Md4Digest extends MessageDigest implements Cloneable {
  private int[] state;
  private byte[] buffer;
  /**
   * Scratch space refilled on every block, which is why the copy constructor skips it.
   */
  private int[] block;
  /**
   * Bytes fed since the last reset; its value mod 64 is how many bytes of buffer are valid.
   */
  private long count;

  public Md4Digest() {
    super("MD4");
    state = new int[4];
    buffer = new byte[64];
    block = new int[16];
    engineReset();
  }

  private Md4Digest(Md4Digest src) {
    this();
    System.arraycopy(src.state, 0, state, 0, state.length);
    System.arraycopy(src.buffer, 0, buffer, 0, buffer.length);
    count = src.count;
  }
  public final Object clone() {
    return new Md4Digest(this);
  }

  public final void engineReset() {
    state[0] = 0x67452301;
    state[1] = 0xefcdab89;
    state[2] = 0x98badcfe;
    state[3] = 0x10325476;

    count = 0;

    for (int i = 0; i < buffer.length; i++) {
      buffer[i] = 0;
    }
  }

  public final void engineUpdate(byte b) {
    // The index is taken before the increment, so storing at index 63 completes a block.
    int index = (int)(count % 64);
    count++;

    buffer[index] = b;

    if (index == 63) {
      processBlock(buffer, 0);
    }
  }

  public final void engineUpdate(byte[] b, int offset, int len) {
    // The sum is computed as long so that a large offset plus len cannot overflow past the check.
    if (offset < 0 || len < 0 || ((long)offset + (long)len) > b.length) {
      throw new ArrayIndexOutOfBoundsException();
    }

    int bufferOffset = (int)(count % 64);
    count += len;

    int i;
    int partLen = 64 - bufferOffset;

    // When the input fills the rest of the buffer, that block is processed, whole 64-byte blocks
    // are read straight from the input, and the tail lands at buffer start. With 10 bytes buffered
    // and len 150, partLen is 54, one more block runs at i=54, and the 32 bytes from i=118 are
    // buffered; count becomes 160, and 160 % 64 is 32.
    if (len >= partLen) {
      System.arraycopy (b, offset, buffer, bufferOffset, partLen);
      processBlock(buffer, 0);

      for (i = partLen; i + 64 - 1 < len; i+= 64) {
        processBlock(b, offset + i);
      }

      bufferOffset = 0;
    }
    else {
      i = 0;
    }

    if (i < len) {
      System.arraycopy(b, offset + i, buffer, bufferOffset, len - i);
    }
  }

  public final byte[] engineDigest() {
    // Padding brings the total to 56 mod 64, leaving 8 bytes for the length: count 60 gives 60
    // bytes of padding and a tail of 68, ending at 128; count 0 gives 56.
    int padding = (int)(count % 64);

    if (padding < 56) {
      padding = 56 - padding;
    }
    else {
      padding = 120 - padding;
    }

    byte[] tail = new byte[padding + 8];

    tail[0] = (byte)0x80;

    for (int i = 0; i < 8; i++) {
      // Uses count from before the tail is added, in bits and little-endian.
      tail[padding + i] = (byte)((count * 8) >>> (8 * i));
    }

    engineUpdate(tail, 0, tail.length);

    byte[] result = new byte[16];

    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        result[i * 4 + j] = (byte)(state[i] >>> (8 * j));
      }
    }

    // Reset so the object is ready for a new message.
    engineReset();

    return result;
  }

  private void processBlock(byte[] b, int offset) {
    for (int i = 0; i < 16; i++) {
      block[i] = b[offset++] & 0xff;
      block[i] |= (b[offset++] & 0xff) << 8;
      block[i] |= (b[offset++] & 0xff) << 16;
      block[i] |= (b[offset++] & 0xff) << 24;
    }

    int a = state[0];
    int bb = state[1];
    int c = state[2];
    int d = state[3];

    a = ff(a, bb, c, d, block[0], 3);
    d = ff(d, a, bb, c, block[1], 7);
    c = ff(c, d, a, bb, block[2], 11);
    bb = ff(bb, c, d, a, block[3], 19);
    a = ff(a, bb, c, d, block[4], 3);
    d = ff(d, a, bb, c, block[5], 7);
    c = ff(c, d, a, bb, block[6], 11);
    bb = ff(bb, c, d, a, block[7], 19);
    a = ff(a, bb, c, d, block[8], 3);
    d = ff(d, a, bb, c, block[9], 7);
    c = ff(c, d, a, bb, block[10], 11);
    bb = ff(bb, c, d, a, block[11], 19);
    a = ff(a, bb, c, d, block[12], 3);
    d = ff(d, a, bb, c, block[13], 7);
    c = ff(c, d, a, bb, block[14], 11);
    bb = ff(bb, c, d, a, block[15], 19);

    // The second round uses a majority function with an added constant and a different word order.
    a = gg(a, bb, c, d, block[0], 3);
    d = gg(d, a, bb, c, block[4], 5);
    c = gg(c, d, a, bb, block[8], 9);
    bb = gg(bb, c, d, a, block[12], 13);
    a = gg(a, bb, c, d, block[1], 3);
    d = gg(d, a, bb, c, block[5], 5);
    c = gg(c, d, a, bb, block[9], 9);
    bb = gg(bb, c, d, a, block[13], 13);
    a = gg(a, bb, c, d, block[2], 3);
    d = gg(d, a, bb, c, block[6], 5);
    c = gg(c, d, a, bb, block[10], 9);
    bb = gg(bb, c, d, a, block[14], 13);
    a = gg(a, bb, c, d, block[3], 3);
    d = gg(d, a, bb, c, block[7], 5);
    c = gg(c, d, a, bb, block[11], 9);
    bb = gg(bb, c, d, a, block[15], 13);

    // The third round uses XOR parity with another constant.
    a = hh(a, bb, c, d, block[0], 3);
    d = hh(d, a, bb, c, block[8], 9);
    c = hh(c, d, a, bb, block[4], 11);
    bb = hh(bb, c, d, a, block[12], 15);
    a = hh(a, bb, c, d, block[2], 3);
    d = hh(d, a, bb, c, block[10], 9);
    c = hh(c, d, a, bb, block[6], 11);
    bb = hh(bb, c, d, a, block[14], 15);
    a = hh(a, bb, c, d, block[1], 3);
    d = hh(d, a, bb, c, block[9], 9);
    c = hh(c, d, a, bb, block[5], 11);
    bb = hh(bb, c, d, a, block[13], 15);
    a = hh(a, bb, c, d, block[3], 3);
    d = hh(d, a, bb, c, block[11], 9);
    c = hh(c, d, a, bb, block[7], 11);
    bb = hh(bb, c, d, a, block[15], 15);

    state[0] += a;
    state[1] += bb;
    state[2] += c;
    state[3] += d;
  }

  private static int ff(int a, int b, int c, int d, int x, int s) {
    int n = a + ((b & c) | ((~b) & d)) + x;
    // A left rotation by s bits of the 32-bit sum, with overflow wrapping.
    return (n << s) | (n >>> (32 - s));
  }

  private static int gg(int a, int b, int c, int d, int x, int s) {
    int n = a + ((b & c) | (b & d) | (c & d)) + x + 0x5a827999;
    return (n << s) | (n >>> (32 - s));
  }

  private static int hh(int a, int b, int c, int d, int x, int s) {
    int n = a + (b ^ c ^d) + x + 0x6ed9eba1;
    return (n << s) | (n >>> (32 - s));
  }
}
