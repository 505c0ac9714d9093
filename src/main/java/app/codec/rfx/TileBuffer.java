/*
 * Holds one 64×64 tile's 4096 pixels, its origin and per-plane decoding fields.
 */
package app.codec.rfx;

/**
 * Pre-allocated per-tile pixel buffer.
 */
public final class TileBuffer {
	public int[] pixels = new int[64 * 64];
	int yLen;
	int quantIdxCr;
	int originX, originY;
	int cbLen;

	int quantIdxY;
	int crLen;
	int quantIdxCb;
}
