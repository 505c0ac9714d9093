/*
 * Converts between 8-bit µ-law (G.711) codes and 16-bit little-endian PCM, writes the results to
 * the sink and returns the bytes written.
 */
package app.codec;

import java.io.IOException;
import rdp.model.AudioFormat;
import rdp.model.ByteSink;

/**
 * Implements G.711 uLaw Encoding/Decoding
 */
public final class UlawCodec extends Codec {
	Buffer decodeBuffer = new Buffer();
	Buffer encodeBuffer = new Buffer();

	public UlawCodec(AudioFormat format, ByteSink sink) {
		super(format, sink);
	}

	@Override
	public final int decode(final byte[] src, final int off, final int len)
			throws IOException {
		final Buffer buf = ensureCapacity(this.decodeBuffer, len * 2);
		final byte[] out = buf.data;
		short t, y;
		int h, i, k;

		for (i = 0, k = 0; i < len; i++) {
			y = (byte) ((src[off + i] & 0xff));
			y = (byte) ~y;

			h = y & 0x70;
			// The segment bits pick the shift, and the bias of 132 is removed: 0x80 inverts to
			// 0x7F, giving (15 << 10) + (132 << 7) - 132 = 32124.
			t = (short) (((y & 15) << (((h >> 4) & 7) + 3)) + (132 << ((h >> 4) & 7)) - 132);
			if ((y & 128) != 0)
				t = (short) -t;

			out[k++] = (byte) (t);
			out[k++] = (byte) (t >> 8);
		}
		this.output.write(out, 0, k);
		return k;
	}

	// G711: encodes signed short into ulaw data
	@Override
	public final int encode(final byte[] src, final int off, final int len)
			throws IOException {
		final int n = len / 2;
		final Buffer buf = ensureCapacity(this.encodeBuffer, n);
		final byte[] data = buf.data;

		short p, q, s;
		int h, j, k, t;
		for (k = 0, h = 0, t = off; h < n; h++) {
			p = (short) (((src[t++] & 0xff) | (src[t++] << 8)));

			q = (short) (p & 0x8000);
			if (q != 0) {
				q = 0x80;
				p = (short) -p;
			}

			if (p > 0x7F7B)
				p = 0x7F7B;
			// The bias of 132 is added before the segment search, so 1000 becomes 1132, whose
			// highest bit gives j 3, mantissa 1 and code ~0x31 = 0xCE.
			p += 0x84;
			// j ends as the highest set bit minus 7, with a floor of 0.
			for (j = 7, s = (short) (p << 1); j > 0 && ((s & 0x8000) == 0); j--, s <<= 1)
				;
			p = (short) ((p >> (j + 3)) & 0x0f);
			p = (short) (p | (j << 4));
			p = (short) (p | q);
			p = (short) ~p;
			data[k++] = (byte) p;
		}
		this.output.write(data, 0, n);
		return n;
	}
}
