/*
 * Reusable byte array whose length records the allocated size.
 */
package app.codec;

public final class Buffer {
	public byte[] data;
	public int length = 0;
}
