package app.crypto;

/** MemBlt order (MS-RDPEGDI 2.2.2.2.1.1.2.9): ScrBlt's fields plus the bitmap cache entry. */
public final class MemBltOrder extends ScrBltOrder {
	private int cacheId, cacheIndex;

	public int getCacheId() { return cacheId; }
	public int getCacheIndex() { return cacheIndex; }
	public void setCacheId(int id) { cacheId = id; }
	public void setCacheIndex(int index) { cacheIndex = index; }

	@Override
	public void reset() {
		super.reset();
		cacheId = cacheIndex = 0;
	}
}
