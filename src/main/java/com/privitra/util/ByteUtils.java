package com.privitra.util;

public final class ByteUtils
{
	/** The little-endian 32-bit value at b[off..off+4). */
	public static int readInt(byte[] b, int off)
	{
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}
}
