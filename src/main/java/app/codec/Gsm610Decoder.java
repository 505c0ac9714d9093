package app.codec;

import java.io.IOException;
import rdp.model.ByteSink;

/**
 * GSM 06.10 full-rate (RPE-LTP) decoder after ETSI EN 300 961, in its WAVE packing (format 49): 65-byte
 * blocks holding two 260-bit frames as one bit stream, least significant bit first, each frame giving 160
 * samples; out come 16-bit little-endian PCM, 640 bytes a block. An incomplete trailing block is dropped.
 */
final class Gsm610Decoder {
	/* tables of the spec: LAR decoding (MIC, B, INVA), APCM (FAC), LTP gain (QLB) */
	private static final int[] MIC = {-32, -32, -16, -16, -8, -8, -4, -4};
	private static final int[] B = {0, 0, 2048, -2560, 94, -1792, -341, -1144};
	private static final int[] INVA = {13107, 13107, 13107, 13107, 19223, 17476, 31454, 29708};
	private static final int[] FAC = {18431, 20479, 22527, 24575, 26623, 28671, 30719, 32767};
	private static final int[] QLB = {3277, 11469, 21299, 32767};
	private static final int[] LAR_BITS = {6, 6, 5, 5, 4, 4, 3, 3};

	private final ByteSink sink;
	private final byte[] pcm = new byte[640];
	private final int[] larc = new int[8], larpp = new int[8], larppOld = new int[8], rp = new int[8];
	private final int[] v = new int[9], ep = new int[40], wt = new int[160];
	private final int[] drp = new int[160]; // drp[-120..39] of the spec at 0..159
	private int nrp = 40, msr, bitPos;

	Gsm610Decoder(ByteSink sink) {
		this.sink = sink;
	}

	int decode(byte[] buf, int off, int len) throws IOException {
		int n = 0;
		for (; len >= 65; off += 65, len -= 65, n += 640) {
			bitPos = 0;
			frame(buf, off, 0);
			frame(buf, off, 320);
			sink.write(pcm, 0, 640);
		}
		return n;
	}

	private int bits(byte[] b, int off, int n) {
		int r = 0;
		for (int i = 0; i < n; i++, bitPos++)
			r |= ((b[off + (bitPos >> 3)] >> (bitPos & 7)) & 1) << i;
		return r;
	}

	private void frame(byte[] b, int off, int out) {
		for (int i = 0; i < 8; i++)
			larc[i] = bits(b, off, LAR_BITS[i]);
		for (int j = 0; j < 4; j++) {
			int nc = bits(b, off, 7), bc = bits(b, off, 2), mc = bits(b, off, 2), xmaxc = bits(b, off, 6);
			// APCM inverse quantisation: xmaxc to exponent and mantissa, then the 13 pulses
			int exp = xmaxc > 15 ? (xmaxc >> 3) - 1 : 0, mant = xmaxc - (exp << 3);
			if (mant == 0) {
				exp = -4;
				mant = 15;
			} else {
				while (mant <= 7) {
					mant = mant << 1 | 1;
					exp--;
				}
			}
			int fac = FAC[mant - 8], sh = 6 - exp, rnd = sh > 0 ? 1 << (sh - 1) : 0;
			// RPE grid positioning: pulse i at Mc + 3i of the sub-frame's excitation
			java.util.Arrays.fill(ep, 0);
			for (int i = 0; i < 13; i++)
				ep[mc + 3 * i] = add(multR(fac, ((bits(b, off, 3) << 1) - 7) << 12), rnd) >> sh;
			// long-term synthesis filtering: lag out of 40..120 keeps the previous one
			int nr = nc < 40 || nc > 120 ? nrp : nc, brp = QLB[bc];
			nrp = nr;
			for (int k = 0; k < 40; k++)
				wt[j * 40 + k] = drp[120 + k] = add(ep[k], multR(brp, drp[120 + k - nr]));
			System.arraycopy(drp, 40, drp, 0, 120);
		}
		// LAR decoding
		for (int i = 0; i < 8; i++) {
			int t = multR(INVA[i], sub(add(larc[i], MIC[i]) << 10, B[i] << 1));
			larpp[i] = add(t, t);
		}
		for (int k = 0; k < 160; k++) {
			if (k == 0 || k == 13 || k == 27 || k == 40) {
				// LAR interpolation over the segments 0..12, 13..26, 27..39, 40..159; reflection coefficients
				for (int i = 0; i < 8; i++) {
					int o = larppOld[i], nw = larpp[i], lar;
					if (k == 0)
						lar = add(add(o >> 2, nw >> 2), o >> 1);
					else if (k == 13)
						lar = add(o >> 1, nw >> 1);
					else if (k == 27)
						lar = add(add(o >> 2, nw >> 2), nw >> 1);
					else
						lar = nw;
					int a = lar == -32768 ? 32767 : Math.abs(lar);
					a = a < 11059 ? a << 1 : a < 20070 ? a + 11059 : add(a >> 2, 26112);
					rp[i] = lar < 0 ? -a : a;
				}
			}
			// short-term synthesis lattice filter
			int sri = wt[k];
			for (int i = 7; i >= 0; i--) {
				sri = sub(sri, multR(rp[i], v[i]));
				v[i + 1] = add(v[i], multR(rp[i], sri));
			}
			v[0] = sri;
			// de-emphasis (0.86), upscaling and truncation to 13 bits
			msr = add(sri, multR(msr, 28180));
			int s = add(msr, msr) & ~7;
			pcm[out + 2 * k] = (byte) s;
			pcm[out + 2 * k + 1] = (byte) (s >> 8);
		}
		System.arraycopy(larpp, 0, larppOld, 0, 8);
	}

	private static int add(int a, int b) {
		return Math.max(-32768, Math.min(32767, a + b));
	}

	private static int sub(int a, int b) {
		return Math.max(-32768, Math.min(32767, a - b));
	}

	private static int multR(int a, int b) {
		return a == -32768 && b == -32768 ? 32767 : (a * b + 16384) >> 15;
	}
}
