/*
 * A mutable holder of a line's two end points, its rop2 value and one Pen; the Pen is created
 * once, and its colour changes only through setPenColour on the order.
 */
package app.crypto;

/** LineTo order (MS-RDPEGDI 2.2.2.2.1.1.2.11); rop2 is the order's 1-based binary raster operation. */
public final class LineToOrder {
	/** The line's pen. */
	public static final class Pen {
		/**
		 * The field is private, yet the enclosing LineToOrder can write it, because a nested class
		 * shares access with its outer class.
		 */
		private int colour;

		public int getColour() { return colour; }
	}

	private int startX, startY, endX, endY, rop2;
	/**
	 * getPen returns this same instance each time, so a caller holding it sees later colour
	 * changes.
	 */
	private final Pen pen = new Pen();

	public int getStartX() { return startX; }
	public int getStartY() { return startY; }
	public int getEndX() { return endX; }
	public int getEndY() { return endY; }
	public int getRop2() { return rop2; }
	public Pen getPen() { return pen; }
	public void setStartX(int v) { startX = v; }
	public void setStartY(int v) { startY = v; }
	public void setEndX(int v) { endX = v; }
	public void setEndY(int v) { endY = v; }
	public void setRop2(int v) { rop2 = v; }
	public void setPenColour(int c) { pen.colour = c; }
}
