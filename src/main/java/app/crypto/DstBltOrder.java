/*
 * A mutable holder of a destination rectangle and an opcode; subclasses add fields and chain
 * reset, so one object can be cleared and refilled for each order.
 */
package app.crypto;

/** DstBlt order (MS-RDPEGDI 2.2.2.2.1.1.2.1): destination rectangle and raster operation. */
public class DstBltOrder {
	private int x, y, width, height, opcode;

	public final int getX() { return x; }
	public final int getY() { return y; }
	public final int getWidth() { return width; }
	public final int getHeight() { return height; }
	public final int getOpcode() { return opcode; }
	public final void setX(int x) { this.x = x; }
	public final void setY(int y) { this.y = y; }
	public final void setWidth(int width) { this.width = width; }
	public final void setHeight(int height) { this.height = height; }
	public final void setOpcode(int opcode) { this.opcode = opcode; }

	/**
	 * Subclasses that override this call super.reset() first and then zero their own fields.
	 */
	public void reset() {
		x = y = width = height = opcode = 0;
	}
}
