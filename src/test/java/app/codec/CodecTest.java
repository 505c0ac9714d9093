package app.codec;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import org.junit.Test;
import rdp.model.AudioFormat;
import rdp.model.ByteSink;

/** G.711 (A-law 6, µ-law 7), MS-ADPCM (2) and GSM 6.10 (49) decoding through Codec.create. */
public class CodecTest {

  static short[] decode(int tag, int blockAlign, int[]... calls) throws Exception {
    AudioFormat f = new AudioFormat();
    f.formatTag = tag;
    f.channels = 1;
    f.blockAlign = blockAlign;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Codec c = Codec.create(f, new ByteSink() {
      @Override public void write(byte[] b, int off, int len) { out.write(b, off, len); }
    });
    for (int[] call : calls) {
      byte[] in = new byte[call.length];
      for (int i = 0; i < in.length; i++) in[i] = (byte) call[i];
      c.decode(in, 0, in.length);
    }
    short[] pcm = new short[out.size() / 2];
    ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
    return pcm;
  }

  @Test
  public void g711DecodesToTheTableValues() throws Exception {
    // a shorter second call yields only its own samples
    assertArrayEquals(new short[] {8, -8, -32256, 32256, 8}, decode(6, 0, new int[] {0xd5, 0x55, 0x2a, 0xaa}, new int[] {0xd5}));
    assertArrayEquals(new short[] {0, -32124, 32124, 132, 0}, decode(7, 0, new int[] {0xff, 0x00, 0x80, 0xef}, new int[] {0xff}));
  }

  @Test
  public void msAdpcmBlocksStartWithSample2AndClampTo16Bits() throws Exception {
    // header: predictor 0, delta 16, sample1, sample2; then nibbles, high first
    short[] want = {50, 100, 116, 228, 494, 494, 0, 32700, 32767, 32767, 32767, 32767};
    int[] in = {0, 16, 0, 100, 0, 50, 0, 0x17, 0x70, 0, 16, 0, 0xbc, 0x7f, 0, 0, 0x70, 0x00};
    assertArrayEquals(want, decode(2, 9, in));
    // the first block over three calls, the second shorter than the 4 bytes the block still lacks
    assertArrayEquals(want, decode(2, 9, Arrays.copyOf(in, 5), Arrays.copyOfRange(in, 5, 7), Arrays.copyOfRange(in, 7, 18)));
  }

  @Test
  public void gsm610DecodesBitExactToTheReference() throws Exception {
    // 15 WAV49 blocks (silence, faint noise, sweep, pink noise, square wave) made by sox (libgsm) from a synthesised signal; the
    // reference PCM is sox's decode of the same blocks. Two calls: the decoder state carries over.
    byte[] gsm = getClass().getResourceAsStream("gsm49.bin").readAllBytes();
    byte[] ref = getClass().getResourceAsStream("gsm49.pcm").readAllBytes();
    int[] a = new int[390], b = new int[gsm.length - 390];
    for (int i = 0; i < gsm.length; i++) if (i < 390) a[i] = gsm[i]; else b[i - 390] = gsm[i];
    short[] want = new short[ref.length / 2];
    ByteBuffer.wrap(ref).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(want);
    assertArrayEquals(want, decode(49, 65, a, b));
  }
}
