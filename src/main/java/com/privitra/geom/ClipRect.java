package com.privitra.geom;

/** A rectangle with public fields. */
public final class ClipRect {
	public int x, y, width, height;

	public ClipRect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
