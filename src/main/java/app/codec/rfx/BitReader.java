/*
 * Reads bit fields most-significant-bit first from len bytes starting at off, and setSource
 * rewinds the same reader onto new data so one instance can be reused.
 */
package app.codec.rfx;

/**
 * Integer-based bit-level reader used by the RLGR decoder.
 */
public final class BitReader {
	byte[] data;
	int dataLength;
	int bytePos;
	int bitsLeft;
	int dataOffset;

	public BitReader (byte[] data, int off, int len) {
		setSource(data, off, len);
	}

	public BitReader () {
	}

	public final void setSource (byte[] data, int off, int len) {
		this.data = data;
		dataLength = len;
		bytePos = 0;
		bitsLeft = 8;
		dataOffset = off;
	}

	/**
	 * Read numBits from the stream, returning the value as an int.
	 */
	public final int readBits (int numBits) {
		int result = 0;
		// When the data runs out, the bits gathered so far are returned without padding.
		while (this.bytePos < this.dataLength && numBits > 0) {
			int take;
			if (numBits > this.bitsLeft)
				take = this.bitsLeft;
			else
				take = numBits;
			if (result != 0) result <<= take;
			// The shift moves the wanted bits to the bottom, and the mask drops the sign-extended
			// bits of the signed byte.
			result |= this.data[this.bytePos + this.dataOffset] >> this.bitsLeft - take & (1 << take) - 1;
			this.bitsLeft -= take;
			numBits -= take;
			if (this.bitsLeft == 0) {
				this.bitsLeft = 8;
				this.bytePos++;
			}
		}
		return result;
	}

	public final boolean isExhausted () {
		return bytePos >= dataLength;
	}

}
