package rdp.core.protocol.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PixelCodecTest {
	private static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			b[i] = (byte) v[i];
		return b;
	}

	/** 4x3 at 16 bpp, bottom row first: colour image/run, set-fg run, fg/bg image, two bg runs in a row. */
	@Test
	public void interleavedRle() throws Exception {
		byte[] d = bytes(0x82, 0x00, 0xF8, 0xE0, 0x07, 0x62, 0x1F, 0x00, // R G | B B
				0xC1, 0x01, 0x00, 0x40, 0x02, 0x05, // fg=1: R^1 | mask 101 over G B B
				0x02, 0x02); // above, above | above^fg, above
		int r1 = 0xFFFF0008, g1 = 0xFF00FF08, b = 0xFF0000FF, b1 = 0xFF0000F7;
		assertArrayEquals(new int[] { r1, g1, b1, b1, r1, g1, b, b1, 0xFFFF0000, 0xFF00FF00, b, b },
				PixelCodec.decodePixels(4, 3, d.length, d, 0, 16));
		assertEquals(0x112233, PixelCodec.toColour(0x332211, 24)); // an order's TS_COLOR: R, G, B bytes
	}

	/** 4x2 at 32 bpp, RLE planes without alpha; the second scanline holds deltas. */
	@Test
	public void planar() throws Exception {
		byte[] d = bytes(0x30, 0x13, 10, 0x13, 3, 0x40, 0, 1, 2, 3, 0x04, 0x13, 200, 0x13, 10);
		assertArrayEquals(new int[] { 0xFF0800CD, 0xFF0801CD, 0xFF0802CD, 0xFF0803CD, 0xFF0A00C8, 0xFF0A01C8, 0xFF0A02C8, 0xFF0A03C8 },
				PixelCodec.decodePixels(4, 2, d.length, d, 0, 32));
	}
}
