/*
 * Adds a source point to DstBltOrder's rectangle and opcode; reset zeroes that point after the
 * inherited fields.
 */
package app.crypto;

public class ScrBltOrder extends DstBltOrder {
	private int srcX;
	private int srcY;
	
	public ScrBltOrder() {
		this.srcX = 0;
		this.srcY = 0;
	}
	
	public final int getSrcX() {
		return this.srcX;
	}
	
	public final int getSrcY() {
		return this.srcY;
	}
	
	public final void setSrcX(int srcX) {
		this.srcX = srcX;
	}
	
	public final void setSrcY(int srcY) {
		this.srcY = srcY;
	}
	
	@Override
	public void reset() {
		super.reset();
		this.srcX = 0;
		this.srcY = 0;
	}
}
