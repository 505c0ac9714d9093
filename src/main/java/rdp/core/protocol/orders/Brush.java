package rdp.core.protocol.orders;

/**
 * Brush of a PatBlt or Mem3Blt order (MS-RDPEGDI 2.2.2.2.1.1.1.7 ff.): style 0 solid, 2 hatched,
 * 3 pattern. The pattern holds the 8 rows top first (the order sends them bottom first).
 */
public final class Brush {
	private int style, xOrigin, yOrigin;
	private final byte[] pattern = new byte[8];

	public int getStyle() { return style; }
	public int getXOrigin() { return xOrigin; }
	public int getYOrigin() { return yOrigin; }
	public byte[] getPattern() { return pattern; }
	public void setStyle(int v) { style = v; }
	public void setXOrigin(int v) { xOrigin = v; }
	public void setYOrigin(int v) { yOrigin = v; }
}
