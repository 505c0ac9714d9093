package rdp.core.protocol.orders;

import app.core.error.ProtocolException;
import app.crypto.ColourTable;
import app.crypto.CachedGlyph;
import rdp.core.protocol.Chunk;
import rdp.core.protocol.codec.ImageData;

import java.util.HashMap;

/**
 * The client-side caches of MS-RDPEGDI 3.1.1.1: bitmaps, glyphs, glyph fragments, colour tables,
 * pointers and the SaveBitmap store.
 */
public final class ResourceCache {
	private final HashMap<Integer, Object> map = new HashMap<>();

	// one map, kinds kept apart in the key's top bits
	private Object get(int kind, int id, int index) { return map.get(kind << 28 | id << 20 | index); }
	private void put(int kind, int id, int index, Object v) { map.put(kind << 28 | id << 20 | index, v); }

	public ImageData getBitmap(int cacheId, int index) throws ProtocolException {
		Object o = get(1, cacheId, index);
		if (o == null)
			throw new ProtocolException("no bitmap in cache " + cacheId + " entry " + index);
		return (ImageData) o;
	}

	public void putBitmap(int cacheId, int index, ImageData image) { put(1, cacheId, index, image); }
	public Chunk getChunk(int index) { return (Chunk) get(2, 0, index); }
	public void putChunk(int index, Chunk chunk) { put(2, 0, index, chunk); }
	public CachedGlyph getGlyph(int font, int index) { return (CachedGlyph) get(3, font, index); }
	public void putGlyph(CachedGlyph glyph) { put(3, glyph.getFont(), glyph.getIndex(), glyph); }
	public Object getCursor(int index) { return get(4, 0, index); }
	public void putCursor(int index, Object cursor) { put(4, 0, index, cursor); }
	public void putColourTable(int index, ColourTable colourTable) { put(5, 0, index, colourTable); }

	/** SaveBitmap: keeps w x h pixels saved from (x, y) under the save-buffer position. */
	public void putSavedBits(int position, int w, int h, int[] pixels, int x, int y) { put(6, 0, position, pixels); }

	/** SaveBitmap restore: the w x h pixels saved under the position. */
	public int[] getSavedBits(int position, int w, int h, int x, int y) throws ProtocolException {
		int[] p = (int[]) get(6, 0, position);
		if (p == null || p.length < w * h)
			throw new ProtocolException("no saved bitmap at " + position);
		return p;
	}

	public void clear() { map.clear(); }
}
