package app.codec.rfx;

/**
 * Pre-allocated per-tile pixel buffer.
 */
public final class TileBuffer {
	public int[] pixels = new int[64 * 64];
	int flags;
	int codecMode;
	int originX, originY;
	int stride;

	int quantIndex;
	int length;
	int blockCount;
}
