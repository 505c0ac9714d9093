/*
 * Converts between 8-bit A-law (G.711) codes and 16-bit little-endian PCM, writes the results to
 * the sink and returns the bytes written. Each direction reuses its own growable Buffer.
 */
package app.codec;

import java.io.IOException;
import rdp.model.AudioFormat;
import rdp.model.ByteSink;

public final class AlawCodec extends Codec {
	private Buffer decodeBuffer = new Buffer();
	private Buffer encodeBuffer = new Buffer();

	public AlawCodec(AudioFormat format, ByteSink sink) {
		super(format, sink);
	}

	@Override
	public final int decode(final byte[] src, final int off, final int len)
			throws IOException {
		// Each input code yields two output bytes.
		final Buffer buf = ensureCapacity(this.decodeBuffer, len * 2);
		final byte[] out = buf.data;
		int t, i, k, h, s, y;

		for (i = 0, k = 0; i < len; i++) {
			y = (src[off + i] & 0xff) ^ 0xd5;
			h = y & 0x80;

			// segment number
			s = (y & 0x70) >> 4;
			if (s == 0)
				t = (y & 0x0f) * 16 + 8;
			else
				t = (y & 0x0f) * 16 + 8 + 256;
			// A segment above 1 doubles the step s - 1 times: y 0x25 gives 5 * 16 + 8 + 256 = 344,
			// shifted once to 688.
			if (s > 1)
				t <<= (s - 1);
			if (h != 0)
				t = -t;

			out[k++] = (byte) (t);
			out[k++] = (byte) (t >> 8);
		}
		this.output.write(out, 0, k);
		return k;
	}

	@Override
	public final int encode(final byte[] src, final int off, final int len)
			throws IOException {
		// An odd trailing byte is ignored.
		final int n = len / 2;
		final Buffer buf = ensureCapacity(this.encodeBuffer, n);
		final byte[] data = buf.data;
		int i, j, mask, p, q;
		for (i = 0; i < n; i++) {
			p = (((src[off + i * 2]) & 0xff) | (src[off + i * 2 + 1] << 8));
			q = (p & 0x8000) >> 8;
			if (q != 0)
				p = -p;
			if (p > 0x7F7B)
				p = 0x7F7B;
			// find the segment of the highest set bit
			for (j = 7, mask = 0x4000; (p & mask) == 0 && j > 0; j--, mask >>= 1)
				;
			// For 1000 the highest set bit gives j 2 and mantissa (1000 >> 5) & 15 = 15, so the
			// code is 0x2F ^ 0xd5 = 0xFA.
			q = (p >> (j == 0 ? 4 : (j + 3)) & 0x0f) | ((j) << 4) | q;
			q ^= 0xd5;
			data[i] = (byte) (q);
		}
		this.output.write(data, 0, n);
		return n;
	}
}
