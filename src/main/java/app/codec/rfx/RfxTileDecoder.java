/*
 * Decodes one 64×64 tile. Each of the three colour planes is entropy-decoded from consecutive
 * slices of the buffer into a 4096-entry table of the shared context, then dequantized band by
 * band and rebuilt by three inverse wavelet levels, smallest first, with the context's auxiliary
 * table as scratch. The three tables are then converted to RGB in place and packed into ARGB ints.
 */
package app.codec.rfx;

import app.io.LittleEndianBuffer;

import java.util.Arrays;

public final class RfxTileDecoder {

	/**
	 * Decode a single 64x64 RFX tile.
	 *
	 * @param ctx  reusable per-codec context — BitReader, coefficient tables, DWT buffer
	 * @param buf  LE bitstream starting at the Y plane data
	 * @param quant quantization factors
	 * @param pixels receives the ARGB pixels (length = 64 * 64)
	 */
	public static void decodeTile(TileContext ctx,
			LittleEndianBuffer buf,
			int[] quant, int qY, int qCb, int qCr, int yLen, int cbLen, int crLen,
			int[] pixels) {

		// Each plane gets its own ten-entry quantization set chosen by index, so qY = 2 picks
		// entries 20 to 29. The buffer is skipped after each plane, so Cb and Cr must follow Y in
		// that order.
		rlgrDecode(ctx, Arrays.copyOfRange(quant, qY * 10, qY * 10 + 10), buf.getArray(),
				buf.getPosition(),
				yLen, ctx.tableY);
		buf.skip(yLen);

		rlgrDecode(ctx, Arrays.copyOfRange(quant, qCb * 10, qCb * 10 + 10), buf.getArray(),
				buf.getPosition(),
				cbLen, ctx.tableCb);
		buf.skip(cbLen);

		rlgrDecode(ctx, Arrays.copyOfRange(quant, qCr * 10, qCr * 10 + 10), buf.getArray(),
				buf.getPosition(),
				crLen, ctx.tableCr);
		buf.skip(crLen);

		short[] tableY  = ctx.tableY;
		short[] tableCb = ctx.tableCb;
		short[] tableCr = ctx.tableCr;

		// YCbCr to RGB
		for (int i = 0; i < 4096; i++){
			short Y = tableY[i];
			short u = tableCb[i];
			short v = tableCr[i];
			int e, t;

			// Y is offset by 0x1000 and lifted 16 bits. Each channel sum is shifted down 21 bits
			// and clamped to 0..255, so Y = u = v = 0 gives 4096 << 16 >> 21 = 128.
			e = (Y + 0x1000 << 16);

			t = e + v * 91947 >> 21;
			if (t < 0) t = 0; else
				if (t > 255) t = 255;
			// Overwriting is fine because all three inputs for this index are already in locals;
			// afterwards the tables hold R, G and B.
			tableY[i] = (short)(t);

			t = e - u * 22544  - v * 46792 >> 21;
			if (t < 0) t = 0; else
				if (t > 255) t = 255;
			tableCb[i] = (short)(t);

			t = e + u * 115998 >> 21;
			if (t < 0) t = 0; else
				if (t > 255) t = 255;
			tableCr[i] = (short)(t);

		}

		short[] r = tableY;
		short[] g = tableCb;
		short[] b = tableCr;

		for (int i = 0; i < 4096; i++){
			int val = 0xFF000000;
			val |= r[i] << 16;
			val |= g[i] << 8;
			val |= b[i];
			pixels[i] = val;
		}

	}

	/**
	 * RLGR (Run-Length Golomb-Rice) entropy decoding, dequantization and inverse DWT of one plane.
	 * Single-pass, int arithmetic, Arrays.fill() zero runs.
	 */
	private static final void rlgrDecode (TileContext ctx, int[] quant, byte[] input, int pos, int bufferLength, short[] output) {
		int mode = ctx.entropyAlgorithm;
		final int totalCoeffs = 64 * 64; // tileSize * tileSize
		int coeffsRemaining = totalCoeffs;
		// k, driven by kRp, sets run lengths and is zero in no-run mode. kp, driven by krp, is the
		// Golomb-Rice parameter. Each control is kept within 0..80, so each parameter is in 0..10.
		int k = 1;
		int kRp = 8;
		int mag;
		int nIdx;
		int runLength;
		int sval; // sign bit of the coefficient
		BitReader bs = ctx.entropyState;
		if (bs == null) {
			bs = new BitReader(input, pos, bufferLength);
		} else {
			bs.setSource(input, pos, bufferLength);
		}
		int kp = 1;
		int krp = 8;
		int pix = 0;

		while (!bs.isExhausted() && coeffsRemaining > 0) {

			if (k != 0) {
				// run mode: every 0 bit stands for a full run of 1 << k zeros
				while (true) {
					if (bs.isExhausted()) break;
					int count = bs.readBits(1);
					if (count == 1) break;
					runLength = 1 << k;
					if (runLength > coeffsRemaining) {
						runLength = coeffsRemaining;
					}
					if (runLength > 0) {
						Arrays.fill(output, pix, pix + runLength, (short) 0);
						pix += runLength;
					}
					// The full run is subtracted even when the fill was capped, so coeffsRemaining
					// never exceeds 4096 − pix and pix never passes the table end.
					coeffsRemaining -= 1 << k;
					kRp += 4;
					if (kRp > 80) kRp = 80;
					if (kRp < 0) kRp = 0;
					k = kRp >> 3;
				}
				// With k = 1, the bits 0 1 1 give a run of 2 zeros, then the terminating 1, then
				// one more zero from the k-bit remainder.
				int zeroCount = bs.readBits(k);
				runLength = zeroCount;
				if (runLength > coeffsRemaining) {
					runLength = coeffsRemaining;
				}
				if (runLength > 0) {
					Arrays.fill(output, pix, pix + runLength, (short) 0);
					pix += runLength;
				}
				coeffsRemaining -= zeroCount;
				sval = bs.readBits(1);
				nIdx = 0;
				for (;;) {
					int run = bs.readBits(1);
					if (run != 1) break;
					nIdx++;
				}
				// The unary prefix counts 1 bits up to the first 0. With nIdx = 2, kp = 1 and a
				// remainder of 1, mag = 5.
				mag = (nIdx << kp) | bs.readBits(kp);

				// A zero prefix lowers krp by 2, a prefix of 1 leaves it unchanged, and a longer
				// prefix raises it by its length.
				if (nIdx == 0) {
					krp -= 2;
					if (krp > 80) krp = 80;
					if (krp < 0) krp = 0;
					kp = krp >> 3;
				} else if (nIdx != 1) {
					krp += nIdx;
					if (krp > 80) krp = 80;
					if (krp < 0) krp = 0;
					kp = krp >> 3;
				}

				// A value that ends a run is never zero, so mag is stored as mag + 1 with the sign
				// bit read earlier.
				int sign = mag + 1;

				if (coeffsRemaining > 0) {
					output[pix++] = (short) (sval != 0 ? -sign : sign);
				}
				coeffsRemaining--;
				// saturating update of kRp
				kRp -= 6;
				if (kRp > 80) kRp = 80;
				if (kRp < 0) kRp = 0;
				k = kRp >> 3;
			} else {
				// no-run mode: Golomb-Rice coded value
				nIdx = 0;
				for (;;) {
					int bit = bs.readBits(1);
					if (bit != 1) break;
					nIdx++;
				}
				mag = (nIdx << kp) | bs.readBits(kp);

				if (nIdx == 0) {
					krp -= 2;
					if (krp > 80) krp = 80;
					if (krp < 0) krp = 0;
					kp = krp >> 3;
				} else if (nIdx != 1) {
					krp += nIdx;
					if (krp > 80) krp = 80;
					if (krp < 0) krp = 0;
					kp = krp >> 3;
				}
				if (mode == 1) {
					// a single coefficient
					if (mag == 0) {
						if (coeffsRemaining > 0) {
							output[pix++] = 0;
						}
						coeffsRemaining--;
						kRp += 3;
						if (kRp > 80) kRp = 80;
						if (kRp < 0) kRp = 0;
						k = kRp >> 3;
					} else {
						// Odd codes are negative and even codes are positive: mag = 3 gives −2 and
						// mag = 4 gives 2.
						int sign = mag & 1;
						if (coeffsRemaining > 0) {
							output[pix++] = (short) (sign != 0 ? -(mag + 1 >> 1) : mag >> 1);
						}
						coeffsRemaining--;
						kRp -= 3;
						if (kRp > 80) kRp = 80;
						if (kRp < 0) kRp = 0;
						k = kRp >> 3;
					}
				} else {
					// two coefficients that add up to mag
					nIdx = 0;
					int temp = mag;
					// nIdx becomes the bit length of mag, and that many bits give the first value;
					// the second is the rest of mag. For mag = 5, three bits are read, and first =
					// 2 leaves 3.
					while (temp != 0) {
						temp >>= 1;
						nIdx++;
					}
					int first = bs.readBits(nIdx);
					runLength = mag - first;
					if (first != 0 && runLength != 0) {
						kRp -= 6;
						if (kRp > 80) kRp = 80;
						if (kRp < 0) kRp = 0;
						k = kRp >> 3;
					} else if (first == 0 && runLength == 0) {
						kRp += 6;
						if (kRp > 80) kRp = 80;
						if (kRp < 0) kRp = 0;
						k = kRp >> 3;
					}
					int sign;
					if (coeffsRemaining > 0) {
						sign = first & 1;
						output[pix++] = (short) (sign != 0 ? -(first + 1 >> 1) : first >> 1);
					}
					coeffsRemaining--;
					if (coeffsRemaining > 0) {
						sign = runLength & 1;
						output[pix++] = (short) (sign != 0 ? -(runLength + 1 >> 1) : runLength >> 1);
					}
					coeffsRemaining--;
				}
			}

		}
		// coefficients a bitstream that ends early leaves out are zeros, not the last tile's values
		Arrays.fill(output, pix, totalCoeffs, (short) 0);

		// The last 64-coefficient band holds differences, which this loop turns into running sums,
		// so 5, 2, −1 become 5, 7, 6.
		int idx = 4096 - 64;
		int nextIdx = 4096 - (64 - 1);

		int count = 64;
		while (count != 1) {
			output[nextIdx] += output[idx];
			++idx;
			++nextIdx;
			--count;
		}

		// Every coefficient is shifted left 5, then each band by its quantization value minus 6,
		// for a net shift of value minus 1. With a value of 8, the coefficient 3 becomes 3 << 7 =
		// 384.
		scaleCoefficients(output, 0, 64 * 64, 5);
		scaleCoefficients(output, 0, 32 * 32, quant[8] - 6);
		scaleCoefficients(output, 32 * 32, 32 * 32, quant[7] - 6);
		scaleCoefficients(output, 32 * 32 * 2, 32 * 32, quant[9] - 6);
		scaleCoefficients(output, 32 * 32 * 3, 16 * 16, quant[5] - 6);
		scaleCoefficients(output, 32 * 32 * 3 + 16 * 16, 16 * 16, quant[4] - 6);
		scaleCoefficients(output, 32 * 32 * 3 + (16 * 16) * 2, 16 * 16, quant[6] - 6);
		scaleCoefficients(output, 32 * 32 * 3 + (16 * 16) * 3, 8 * 8, quant[2] - 6);
		scaleCoefficients(output, 32 * 32 * 3 + (16 * 16) * 3 + (8 * 8), 8 * 8, quant[1] - 6);
		scaleCoefficients(output, 32 * 32 * 3 + (16 * 16) * 3 + (8 * 8) * 2, 8 * 8, quant[3] - 6);
		scaleCoefficients(output, 32 * 32 * 3 + (16 * 16) * 3 + (8 * 8) * 3, 8 * 8, quant[0] - 6);

		short[] buffer = ctx.tableAux;

		// The 16×16 output of the first call fills offsets 3840..4095, where the second call
		// expects its fourth band. The second call's 32×32 output lands at 3072 for the last call.
		inverseDwtLevel(output, 32 * 32 * 3 + (16 * 16) * 3, buffer, 8);
		inverseDwtLevel(output, 32 * 32 * 3, buffer, 16);
		inverseDwtLevel(output, 0, buffer, 32);
	}

	/**
	 * Rebuilds a 2n × 2n block at offset from four n × n bands stored back to back, where n =
	 * tileSize. The horizontal pass merges the fourth band with the first, and the second with the
	 * third, into two halves of buffer. The vertical pass then merges those halves over the bands.
	 * buffer needs at least 4n² entries.
	 */
	private static void inverseDwtLevel (final short[] input, final int offset, final short[] buffer, final int tileSize) {
		final int tileSize2 = tileSize << 1;

		// sub-band pointers in the tile table
		int idxY1 = offset + tileSize * tileSize;
		int idxY2 = offset;
		int idxY3 = offset + tileSize * tileSize * 2;
		int idxY4 = offset + tileSize * tileSize * 3;

		int idxX1 = 0;
		int idxX2 = tileSize * tileSize * 2;

		int x = 0;
		while (x < tileSize) {

			// even samples

			buffer[idxX1] = (short) (input[idxY4] - (input[idxY2] + input[idxY2] + 1 >> 1));
			// Even samples subtract the rounded mean of the neighbouring high-band samples, and at
			// the left edge the first sample stands in for the missing one.
			buffer[idxX2] = (short) (input[idxY1] - (input[idxY3] + input[idxY3] + 1 >> 1));

			int i = 1;
			while (i < tileSize) {

				int t0 = i << 1;

				buffer[idxX1 + t0] = (short) (input[idxY4 + i] - (input[idxY2 + i - 1] + input[idxY2 + i] + 1 >> 1));
				buffer[idxX2 + t0] = (short) (input[idxY1 + i] - (input[idxY3 + i - 1] + input[idxY3 + i] + 1 >> 1));

				++i;
			}

			// odd samples

			i = 0;
			// Odd samples need the even sample to their right, so all even samples are written
			// first. The last odd sample reuses its left even neighbour.
			while (i < tileSize - 1) {

				int t0 = i << 1;

				buffer[idxX1 + t0 + 1] = (short) ((input[idxY2 + i] << 1) + (buffer[idxX1 + t0] + buffer[idxX1 + t0 + 2] >> 1));
				buffer[idxX2 + t0 + 1] = (short) ((input[idxY3 + i] << 1) + (buffer[idxX2 + t0] + buffer[idxX2 + t0 + 2] >> 1));

				++i;
			}

			int t0 = i << 1;
			buffer[idxX1 + t0 + 1] = (short) (buffer[idxX1 + t0] + (input[idxY2 + i] << 1));
			buffer[idxX2 + t0 + 1] = (short) (buffer[idxX2 + t0] + (input[idxY3 + i] << 1));

			idxY1 += tileSize;
			idxY2 += tileSize;
			idxY3 += tileSize;
			idxY4 += tileSize;
			idxX1 += tileSize2;
			idxX2 += tileSize2;

			++x;
		}

		x = 0;
		while (x < tileSize2) {

			idxY1 = x;
			idxY2 = tileSize * tileSize2 + x;

			int y = 0;
			while (y < tileSize) {

				// Even rows 2y take the top half minus the rounded mean of bottom-half rows y − 1
				// and y, and row 0 repeats itself at the top edge.
				input[offset + (y << 1) * tileSize2 + x] = (short) (buffer[idxY1] - (((y > 0) ? buffer[idxY2 - tileSize2] : buffer[idxY2]) + buffer[idxY2] + 1 >> 1));

				++y;
				idxY1 += tileSize2;
				idxY2 += tileSize2;
			}

			idxY2 = tileSize * tileSize2 + x;

			// Odd rows read the even rows above and below from input, so this loop must follow the
			// even-row loop; the last odd row reuses its upper neighbour.
			y = 0;
			while (y < tileSize) {

				int pos = offset + (y << 1) * tileSize2 + x;
				input[pos + tileSize2] = (short) ((input[pos + ((y < tileSize - 1) ? (tileSize2 << 1) : 0)] + input[pos] >> 1) + (buffer[idxY2] << 1));

				++y;
				idxY2 += tileSize2;
			}

			++x;
		}
	}

	private static void scaleCoefficients (final short[] input, int offset, int length, int bitShift) {
		if (bitShift != 0) {
			while (length > 0) {
				input[offset] <<= bitShift;
				++offset;
				--length;
			}
		}
	}

}
