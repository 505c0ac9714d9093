package app.io;

import java.nio.charset.StandardCharsets;

/**
 * Byte buffer for protocol data. Values are little-endian unless named BE; positions are
 * absolute indexes into the backing array. start and end mark the data a buffer carries:
 * end is the capacity until markEnd() sets it to the position.
 */
public class LittleEndianBuffer
{
	private byte[] data;
	private int position, start, end;

	public LittleEndianBuffer(int capacity) { this(new byte[capacity]); }

	public LittleEndianBuffer(byte[] data)
	{
		this.data = data;
		this.end = data.length;
	}

	public int getPosition() { return position; }
	public void setPosition(int pos) { position = pos; }
	public void skip(int n) { position += n; }
	public int getStart() { return start; }
	public void setStart(int s) { start = s; }
	public int getEnd() { return end; }
	public void markEnd() { end = position; }
	public byte[] getArray() { return data; }

	/** Grows the capacity to at least len bytes, keeping the data. */
	public void setExpectedLength(int len)
	{
		if(len > data.length)
		{
			byte[] d = new byte[len];
			System.arraycopy(data, 0, d, 0, data.length);
			if(end == data.length)
				end = len;
			data = d;
		}
	}

	public byte[] toByteArray()
	{
		byte[] out = new byte[end - start];
		System.arraycopy(data, start, out, 0, out.length);
		return out;
	}

	public int readByte() { return data[position++] & 0xff; }
	public int readShort() { return readByte() | readByte() << 8; }
	public int readInt() { return readShort() | readShort() << 16; }
	public long readLong() { return (readInt() & 0xffffffffL) | (long) readInt() << 32; }
	public int readShortBE() { return readByte() << 8 | readByte(); }
	public byte[] readBytes(int n)
	{
		byte[] out = new byte[n];
		System.arraycopy(data, position, out, 0, n);
		position += n;
		return out;
	}

	/** Copies len bytes from srcPos into dst[0..len) without moving the position. */
	public void getBytes(byte[] dst, int srcPos, int len) { System.arraycopy(data, srcPos, dst, 0, len); }

	/** Reads a NUL-terminated ASCII string; the NUL is consumed. */
	public String readString()
	{
		int s = position;
		while(data[position] != 0)
			position++;
		return new String(data, s, position++ - s, StandardCharsets.US_ASCII);
	}

	/** Reads byteLen bytes of UTF-16LE; trailing NULs are dropped. */
	public String readUnicode(int byteLen)
	{
		String s = new String(data, position, byteLen, StandardCharsets.UTF_16LE);
		position += byteLen;
		int n = s.length();
		while(n > 0 && s.charAt(n - 1) == 0)
			n--;
		return s.substring(0, n);
	}

	public void writeByte(int v) { data[position++] = (byte) v; }
	public void writeShort(int v) { writeByte(v); writeByte(v >> 8); }
	public void writeInt(int v) { writeShort(v); writeShort(v >> 16); }
	public void writeLong(long v) { writeInt((int) v); writeInt((int) (v >> 32)); }
	public void writeShortBE(int v) { writeByte(v >> 8); writeByte(v); }
	public void writeBytes(byte[] src)
	{
		System.arraycopy(src, 0, data, position, src.length);
		position += src.length;
	}

	/** Writes s as UTF-16LE, 2 bytes a char, no terminator. */
	public void writeUnicode(String s) { writeBytes(s.getBytes(StandardCharsets.UTF_16LE)); }

	/** Copies into an absolute position; the position does not move. */
	public void putBytes(byte[] src, int srcOff, int dstPos, int len) { System.arraycopy(src, srcOff, data, dstPos, len); }

	public void copyFrom(LittleEndianBuffer src, int srcPos, int dstPos, int len) { System.arraycopy(src.data, srcPos, data, dstPos, len); }
}
