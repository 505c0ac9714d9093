package app.crypto;

/** Bounding rectangle of a primary order (MS-RDPEGDI 2.2.2.2.1.1.1.2); right and bottom are inclusive. */
public final class OrderBounds {
	private int left, top, right, bottom;

	public int getLeft() { return left; }
	public int getTop() { return top; }
	public int getRight() { return right; }
	public int getBottom() { return bottom; }
	public void setLeft(int v) { left = v; }
	public void setTop(int v) { top = v; }
	public void setRight(int v) { right = v; }
	public void setBottom(int v) { bottom = v; }
}
