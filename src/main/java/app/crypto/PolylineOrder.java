/*
 * A mutable holder of a polyline's start point, colour, rop2, point count and coded delta bytes;
 * dataLength always follows the array last given to setData.
 */
package app.crypto;

/** Polyline order (MS-RDPEGDI 2.2.2.2.1.1.2.18): start point, pen, and the coded delta list. */
public final class PolylineOrder {
	private int x, y, colour, rop2, numPoints, dataLength;
	/**
	 * It starts empty, so data and dataLength agree at 0 before any setData.
	 */
	private byte[] data = new byte[0];

	public int getX() { return x; }
	public int getY() { return y; }
	public int getColour() { return colour; }
	public int getRop2() { return rop2; }
	public int getNumPoints() { return numPoints; }
	public int getDataLength() { return dataLength; }
	public byte[] getData() { return data; }
	public void setX(int v) { x = v; }
	public void setY(int v) { y = v; }
	public void setColour(int v) { colour = v; }
	public void setRop2(int v) { rop2 = v; }
	public void setNumPoints(int v) { numPoints = v; }
	/**
	 * Keeps the caller's array rather than a copy; a null array throws on d.length.
	 */
	public void setData(byte[] d) { data = d; dataLength = d.length; }
}
