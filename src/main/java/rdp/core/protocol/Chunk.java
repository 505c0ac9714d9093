package rdp.core.protocol;

/** A glyph fragment kept by the fragment cache of the GlyphIndex order. */
public final class Chunk {
	private final int length;
	private final byte[] data;

	public Chunk(int length, byte[] data) {
		this.length = length;
		this.data = data;
	}

	public int getLength() { return length; }
	public byte[] getData() { return data; }
}
