package app.crypto;

/** A glyph of a Cache Glyph order (MS-RDPEGDI 2.2.2.2.1.2.5.1): 1 bpp mask, rows padded to whole bytes. */
public final class CachedGlyph {
	private final int font, index, offsetX, offsetY, width, height;
	private final byte[] data;

	public CachedGlyph(int font, int index, int offsetX, int offsetY, int width, int height, byte[] data) {
		this.font = font;
		this.index = index;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.width = width;
		this.height = height;
		this.data = data;
	}

	public int getFont() { return font; }
	public int getIndex() { return index; }
	public int getOffsetX() { return offsetX; }
	public int getOffsetY() { return offsetY; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public byte[] getData() { return data; }
}
