package rdp.core.protocol.codec;

import app.core.error.ProtocolException;

/**
 * Bitmap codecs of the RDP core: raw rows, interleaved RLE (MS-RDPBCGR 2.2.9.1.1.3.1.2.4) at 8 to
 * 24 bpp and planar (MS-RDPEGDI 2.2.2.5.1) at 32 bpp. Colours come out opaque, 0xFFRRGGBB (8 bpp gives
 * palette indices); rows come out top first.
 */
public final class PixelCodec {
	/** A wire colour to 0xRRGGBB: 15/16 bpp expand, 24/32 bpp swap the R,G,B byte order of TS_COLOR. */
	public static int toColour(int c, int depth) {
		switch (depth) {
		case 15:
			return ((c >> 7) & 0xF8 | (c >> 12) & 7) << 16 | ((c >> 2) & 0xF8 | (c >> 7) & 7) << 8 | (c << 3) & 0xF8 | (c >> 2) & 7;
		case 16:
			return ((c >> 8) & 0xF8 | (c >> 13) & 7) << 16 | ((c >> 3) & 0xFC | (c >> 9) & 3) << 8 | (c << 3) & 0xF8 | (c >> 2) & 7;
		case 24: case 32:
			return (c & 0xFF) << 16 | c & 0xFF00 | (c >> 16) & 0xFF;
		default:
			return c & 0xFFFFFF;
		}
	}

	// a pixel of Bpp bytes as opaque 0xFFRRGGBB, or the index at 1 Bpp
	private static int pixel(int p, int bpp, int depth) {
		if (bpp == 1)
			return p;
		return 0xFF000000 | (bpp >= 3 ? p : toColour(p, depth));
	}

	/** Raw rows (top first) of len bytes at bpp bytes a pixel to colours. */
	public static int[] decodeRows(byte[] data, int len, int bpp, int depth) {
		int[] out = new int[len / bpp];
		for (int i = 0, o = 0; i < out.length; i++, o += bpp)
			out[i] = pixel(read(data, o, bpp), bpp, depth);
		return out;
	}

	/** 8 bpp interleaved RLE of size bytes at offset to w x h palette indices, top row first. */
	public static byte[] decodeIndices(int w, int h, int size, byte[] data, int offset) throws ProtocolException {
		int[] p = rle(w, h, data, offset, size, 1);
		byte[] out = new byte[p.length];
		for (int i = 0; i < p.length; i++)
			out[i] = (byte) p[i];
		return out;
	}

	/** A compressed bitmap of size bytes at offset to w x h opaque colours: planar at 32 bpp, else interleaved RLE. */
	public static int[] decodePixels(int w, int h, int size, byte[] data, int offset, int depth) throws ProtocolException {
		int bpp = (depth + 7) / 8;
		if (bpp == 4)
			return planar(w, h, data, offset, size);
		int[] p = rle(w, h, data, offset, size, bpp);
		for (int i = 0; i < p.length; i++)
			p[i] = pixel(p[i], bpp, depth);
		return p;
	}

	private static int read(byte[] d, int o, int bpp) {
		int v = 0;
		for (int i = bpp - 1; i >= 0; i--)
			v = v << 8 | d[o + i] & 0xFF;
		return v;
	}

	// reverses the row order in place
	private static int[] flip(int[] p, int w, int h) {
		for (int y = 0; y < h / 2; y++)
			for (int x = 0, a = y * w, b = (h - 1 - y) * w; x < w; x++) {
				int t = p[a + x];
				p[a + x] = p[b + x];
				p[b + x] = t;
			}
		return p;
	}

	/** Interleaved RLE to raw pixel values, top row first. */
	static int[] rle(int w, int h, byte[] s, int i, int size, int bpp) throws ProtocolException {
		int end = i + size, n = w * h, o = 0;
		int[] d = new int[n];
		int white = bpp == 1 ? 0xFF : bpp == 2 ? 0xFFFF : 0xFFFFFF, fg = white;
		boolean insertFg = false, first = true;
		try {
			while (i < end && o < n) {
				if (first && o >= w)
					first = insertFg = false; // leaving the first line ends a bg run pair
				int hdr = s[i++] & 0xFF, code, len;
				if ((hdr & 0xC0) != 0xC0)
					code = hdr >> 5;
				else if ((hdr & 0xF0) == 0xF0)
					code = hdr;
				else
					code = hdr >> 4;
				switch (code) {
				case 0: case 1: case 3: case 4:
					len = hdr & 0x1F;
					if (len == 0)
						len = (s[i++] & 0xFF) + 32;
					break;
				case 2:
					len = (hdr & 0x1F) * 8;
					if (len == 0)
						len = (s[i++] & 0xFF) + 1;
					break;
				case 0xC: case 0xE:
					len = hdr & 0x0F;
					if (len == 0)
						len = (s[i++] & 0xFF) + 16;
					break;
				case 0xD:
					len = (hdr & 0x0F) * 8;
					if (len == 0)
						len = (s[i++] & 0xFF) + 1;
					break;
				case 0xF0: case 0xF1: case 0xF2: case 0xF3: case 0xF4: case 0xF6: case 0xF7: case 0xF8:
					len = s[i] & 0xFF | (s[i + 1] & 0xFF) << 8;
					i += 2;
					break;
				default:
					len = code == 0xF9 || code == 0xFA ? 8 : 1;
				}
				if (o + len > n)
					len = n - o;
				if (code != 0 && code != 0xF0)
					insertFg = false;
				switch (code) {
				case 0: case 0xF0: // background run: the pixel above, fg xored in after another run
					for (int k = 0; k < len; k++, o++) {
						int up = o < w ? 0 : d[o - w];
						d[o] = k == 0 && insertFg ? up ^ fg : up;
					}
					insertFg = true;
					break;
				case 0xC: case 0xF6: case 1: case 0xF1: // (set) foreground run
					if (code == 0xC || code == 0xF6) {
						fg = read(s, i, bpp);
						i += bpp;
					}
					for (int k = 0; k < len; k++, o++)
						d[o] = o < w ? fg : d[o - w] ^ fg;
					break;
				case 0xE: case 0xF8: { // dithered run: len pairs
					int a = read(s, i, bpp), b = read(s, i + bpp, bpp);
					i += 2 * bpp;
					for (int k = 0; k < len && o < n; k++) {
						d[o++] = a;
						if (o < n)
							d[o++] = b;
					}
					break;
				}
				case 3: case 0xF3: { // colour run
					int c = read(s, i, bpp);
					i += bpp;
					for (int k = 0; k < len; k++)
						d[o++] = c;
					break;
				}
				case 4: case 0xF4: // colour image
					for (int k = 0; k < len; k++, i += bpp)
						d[o++] = read(s, i, bpp);
					break;
				case 0xD: case 0xF7: case 2: case 0xF2: case 0xF9: case 0xFA: { // (set) fg/bg image
					if (code == 0xD || code == 0xF7) {
						fg = read(s, i, bpp);
						i += bpp;
					}
					for (int k = 0; k < len; k += 8) {
						int mask = code == 0xF9 ? 0x03 : code == 0xFA ? 0x05 : s[i++] & 0xFF;
						for (int bit = 0; bit < 8 && k + bit < len; bit++, o++) {
							int up = o < w ? 0 : d[o - w];
							d[o] = (mask >> bit & 1) != 0 ? up ^ fg : up;
						}
					}
					break;
				}
				case 0xFD:
					d[o++] = white;
					break;
				case 0xFE:
					d[o++] = 0;
					break;
				default:
					throw new ProtocolException("bad RLE order " + hdr);
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new ProtocolException("RLE bitmap data too short");
		}
		return flip(d, w, h);
	}

	/** Planar codec at 32 bpp, top row first. */
	static int[] planar(int w, int h, byte[] s, int i, int size) throws ProtocolException {
		int hdr = s[i++] & 0xFF, cll = hdr & 7;
		boolean cs = (hdr & 0x08) != 0 && cll != 0, rle = (hdr & 0x10) != 0, alpha = (hdr & 0x20) == 0;
		int cw = cs ? (w + 1) / 2 : w, ch = cs ? (h + 1) / 2 : h;
		int[][] planes = new int[4][];
		int[] pos = { i };
		try {
			for (int p = alpha ? 0 : 1; p < 4; p++) {
				int pw = p >= 2 ? cw : w, ph = p >= 2 ? ch : h;
				planes[p] = rle ? planeRle(s, pos, pw, ph) : planeRaw(s, pos, pw * ph);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new ProtocolException("planar bitmap data too short");
		}
		int[] out = new int[w * h];
		for (int y = 0, o = 0; y < h; y++)
			for (int x = 0; x < w; x++, o++) {
				int r, g, b;
				if (cll == 0) {
					r = planes[1][o];
					g = planes[2][o];
					b = planes[3][o];
				} else {
					int c = cs ? (y / 2) * cw + x / 2 : o, yy = planes[1][o];
					int co = (byte) (planes[2][c] << (cll - 1)), cg = (byte) (planes[3][c] << (cll - 1));
					r = clamp(yy + co - cg);
					g = clamp(yy + cg);
					b = clamp(yy - co - cg);
				}
				out[o] = 0xFF000000 | r << 16 | g << 8 | b;
			}
		return flip(out, w, h);
	}

	private static int clamp(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

	private static int[] planeRaw(byte[] s, int[] pos, int n) {
		int[] p = new int[n];
		for (int k = 0; k < n; k++)
			p[k] = s[pos[0]++] & 0xFF;
		return p;
	}

	// MS-RDPEGDI 2.2.2.5.1.1: the first scanline holds values, the others deltas to the line before
	private static int[] planeRle(byte[] s, int[] pos, int w, int h) {
		int[] p = new int[w * h];
		int i = pos[0];
		for (int y = 0, o = 0; y < h; y++) {
			int x = 0, v = 0;
			while (x < w) {
				int ctl = s[i++] & 0xFF, run = ctl & 0x0F, raw = ctl >> 4;
				if (run == 1 || run == 2) {
					run = raw + (run == 1 ? 16 : 32);
					raw = 0;
				}
				for (int k = 0; k < raw + run && x < w; k++, x++, o++) {
					if (k < raw)
						v = s[i++] & 0xFF;
					int delta = (v & 1) != 0 ? -((v >> 1) + 1) : v >> 1;
					p[o] = y == 0 ? v : (p[o - w] + delta) & 0xFF;
				}
			}
		}
		pos[0] = i;
		return p;
	}
}
