/*
 * Decodes block-based ADPCM audio into 16-bit little-endian PCM for the sink. decode gathers input
 * of any chunk size into whole blocks of blockAlign bytes and carries an incomplete tail between
 * calls in partialBuffer. decodeBlock reads each block's per-channel header and runs every data
 * nibble through decodeSample.
 */
package app.codec;

import java.io.IOException;
import rdp.model.AudioFormat;
import rdp.model.ByteSink;

public final class AdpcmCodec extends Codec {
	/**
	 * Count of valid bytes held in partialBuffer from earlier calls.
	 */
	private int pendingBytes = 0;
	private int blockSize;
	private int channels;
	private byte[] blockBuffer;
	private byte[] pcmBuffer;
	private byte[] partialBuffer;

	public AdpcmCodec(AudioFormat format, ByteSink sink) {
		super(format, sink);
		this.blockSize = format.blockAlign;
		this.channels = format.channels;
		this.blockBuffer = new byte[this.blockSize];
		this.pcmBuffer = new byte[this.blockSize * 4];
		this.partialBuffer = new byte[this.blockSize];
	}

	/**
	 * Stores value little-endian and returns the next index, so calls can be chained.
	 */
	private static final int writeShort(final byte[] buffer, short value,
			int index) {
		buffer[index++] = (byte) (value & 0xff);
		buffer[index++] = (byte) ((value >> 8) & 0xff);
		return index;
	}

	/**
	 * Predicts from the last two samples with coefficients scaled by 256, adds the signed nibble
	 * times delta and clamps to 16 bits; coefficients 512 and -256 with samples 100 and 90 predict
	 * (51200 - 23040) / 256 = 110.
	 */
	private static final short decodeSample(final CodecState state,
			final byte code) {
		int predictor = (state.sample1 * state.coeff1 + state.sample2
				* state.coeff2)
				/ 256;
		int value = ((code & 8) != 0) ? predictor + (code - 16)
				* state.delta : predictor + code * state.delta;
		short result = (short) (value < -32768 ? -32768 : value > 32767 ? 32767 : value);

		state.sample2 = state.sample1;
		state.sample1 = result;
		// Delta 16 with code 7 becomes 614 * 16 / 256 = 38; code 0 gives 14, which the floor
		// raises to 16.
		state.delta = AdpcmCodec.adaptationTable[code] * state.delta / 256;
		if (state.delta < 16)
			state.delta = 16;
		return result;
	}

	/**
	 * The header holds, per channel, a predictor index byte, then a 16-bit little-endian delta,
	 * sample1 and sample2, each field stored for channel 1 and then channel 2. Returns the PCM
	 * byte count written to out.
	 */
	private int decodeBlock(byte[] buf, int begin, int len, byte[] out) {
		CodecState ch1 = new CodecState();
		CodecState ch2 = new CodecState();
		int[] i1 = new int[2];
		byte[] data;
		int k, t, z, stereo, end;

		if (len == 0)
			return 0;
		stereo = (this.channels == 2) ? 1 : 0;
		end = (this.blockSize == 0 || len <= this.blockSize) ? len
				: this.blockSize;
		// Taking 7 header bytes per channel leaves end data bytes, and each one holds two nibbles.
		end -= this.channels * 7;
		if (end < 0)
			return 0;
		z = begin;
		data = buf;

		i1[0] = clampIndex(buf[z++]);
		i1[1] = 0;
		if (stereo != 0)
			i1[1] = clampIndex(buf[z++]);
		// Delta is read unsigned, while the samples below are cast to signed short.
		ch1.delta = (buf[z + 0] & 0xff | (data[z + 1] << 8) & 0xff00);
		z += 2;
		if (stereo != 0) {
			ch2.delta = (buf[z + 0] & 0xff | (data[z + 1] << 8) & 0xff00);
			z += 2;
		}

		ch1.coeff1 = coeff1Table[i1[0]];
		ch1.coeff2 = coeff2Table[i1[0]];
		ch2.coeff1 = coeff1Table[i1[1]];
		ch2.coeff2 = coeff2Table[i1[1]];
		ch1.sample1 = (short) (buf[z + 0] & 0xff | (data[z + 1] << 8) & 0xff00);
		z += 2;
		if (stereo != 0) {
			ch2.sample1 = (short) (buf[z + 0] & 0xff | (data[z + 1] << 8) & 0xff00);
			z += 2;
		}
		ch1.sample2 = (short) (buf[z + 0] & 0xff | (data[z + 1] << 8) & 0xff00);
		z += 2;
		if (stereo != 0) {
			ch2.sample2 = (short) (buf[z + 0] & 0xff | (data[z + 1] << 8) & 0xff00);
			z += 2;
		}

		// The older sample2 goes out before sample1.
		k = 0;
		k = writeShort(out, ch1.sample2, k);
		if (stereo != 0)
			k = writeShort(out, ch2.sample2, k);
		k = writeShort(out, ch1.sample1, k);
		if (stereo != 0)
			k = writeShort(out, ch2.sample1, k);

		// Mono feeds both nibbles to ch1, high first; stereo sends the high nibble to ch1 and the
		// low one to ch2.
		while (end > 0) {
			t = writeShort(out,
					decodeSample(ch1, (byte) ((data[z] >> 4) & 0xf)), k);
			k = writeShort(out, decodeSample((stereo != 0) ? ch2 : ch1,
					(byte) (data[z++] & 0xf)), t);
			end--;
		}
		return k;
	}

	private static final int clampIndex(int value) {
		if (value < 0)
			value = 0;
		else if (value > 6)
			value = 6;
		return value;
	}

	/**
	 * With 256-byte blocks, 100 bytes pending and len 500, 156 bytes finish the pending block, one
	 * block decodes from offset+156, and 88 bytes stay pending.
	 */
	@Override
	public final int decode(final byte[] buf, int offset, final int len)
			throws IOException {
		int o = 0;
		int z = 0;

		if (this.pendingBytes > 0) {
			o = Math.min(this.blockSize - this.pendingBytes, len);
			System.arraycopy(buf, offset, this.partialBuffer,
					this.pendingBytes, o);
			if (this.pendingBytes + o < this.blockSize) {
				// still short of a block: keep it for the next call
				this.pendingBytes += o;
				return 0;
			}
			z += this.decodeBlock(this.partialBuffer, 0, this.blockSize,
					this.pcmBuffer);
			this.output.write(this.pcmBuffer, 0, z);
			this.pendingBytes = 0;
		}

		while (this.blockSize + o <= len) {
			int val = this.decodeBlock(buf, o + offset, this.blockSize,
					this.pcmBuffer);
			this.output.write(this.pcmBuffer, 0, val);
			z += val;
			o += this.blockSize;
		}

		// keep the incomplete tail for the next call
		this.pendingBytes = len - o;
		if (this.pendingBytes > 0) {
			System.arraycopy(buf, o + offset, this.partialBuffer, 0,
					this.pendingBytes);
		}
		return z;
	}

	@Override
	public final int encode(final byte[] src, final int off, final int len) {
		return 0;
	}

	/**
	 * Step-size multipliers indexed by the 4-bit code, in 1/256 units.
	 */
	private static final int adaptationTable[] = { 230, 230, 230, 230, 307,
			409, 512, 614, 768, 614, 512, 409, 307, 230, 230, 230 };
	private static final int coeff1Table[] = { 256, 512, 0, 192, 240, 460, 392 };
	private static final int coeff2Table[] = { 0, -256, 0, 64, 0, -208, -232 };
}
