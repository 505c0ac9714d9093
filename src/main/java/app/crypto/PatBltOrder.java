/*
 * Adds fore and back colours and a Brush to DstBltOrder's fields; reset replaces the Brush with a
 * new object instead of clearing it.
 */
package app.crypto;

import rdp.core.protocol.orders.Brush;

/** PatBlt order (MS-RDPEGDI 2.2.2.2.1.1.2.3): DstBlt's fields plus colours and brush. */
public class PatBltOrder extends DstBltOrder {
	private int foreColour, backColour;
	private Brush brush = new Brush();

	public final int getForeColour() { return foreColour; }
	public final int getBackColour() { return backColour; }
	/**
	 * Returns the held Brush itself; after reset, a different new Brush is returned.
	 */
	public final Brush getBrush() { return brush; }
	public final void setForeColour(int c) { foreColour = c; }
	public final void setBackColour(int c) { backColour = c; }

	@Override
	public void reset() {
		super.reset();
		foreColour = backColour = 0;
		brush = new Brush();
	}
}
