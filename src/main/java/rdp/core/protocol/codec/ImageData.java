package rdp.core.protocol.codec;

/** A decoded bitmap: width x height colours, rows top first. */
public final class ImageData {
	private final int width, height;
	private final int[] pixels;

	public ImageData(int width, int height, int[] pixels) {
		this.width = width;
		this.height = height;
		this.pixels = pixels;
	}

	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public int[] getPixels() { return pixels; }
}
