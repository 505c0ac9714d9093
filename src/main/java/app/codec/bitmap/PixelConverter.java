package app.codec.bitmap;

/**
 * Pixel helpers for surface bits (MS-RDPBCGR 2.2.9.2.1.2.1): uncompressed and NSCodec bitmaps come
 * bottom-up, Android's Bitmap.setPixels takes top-down ARGB ints.
 */
public final class PixelConverter {

	/** Copies h rows of w pixels of bpp bytes from src at srcPos into dst, last row first. */
	public static void copyBitmap(byte[] src, int srcPos, byte[] dst, int w, int h, int bpp) {
		int row = w * bpp;
		for (int y = 0; y < h; y++) {
			System.arraycopy(src, srcPos + (h - 1 - y) * row, dst, y * row, row);
		}
	}

	/** 32 bpp B, G, R, X bytes to opaque ARGB ints. */
	public static int[] toIntPixels(byte[] data) {
		int[] px = new int[data.length / 4];
		for (int i = 0; i < px.length; i++) {
			px[i] = 0xFF000000 | (data[4 * i + 2] & 0xFF) << 16 | (data[4 * i + 1] & 0xFF) << 8 | data[4 * i] & 0xFF;
		}
		return px;
	}

	/** Rows of a w x h ARGB image in reverse order. */
	public static void swizzle(int[] src, int[] dst, int w, int h) {
		for (int y = 0; y < h; y++) {
			System.arraycopy(src, (h - 1 - y) * w, dst, y * w, w);
		}
	}
}
