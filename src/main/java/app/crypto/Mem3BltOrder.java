/*
 * Adds a cache id and index, a source point, a colour index and a zeta value to PatBltOrder's
 * rectangle, colours and brush; reset clears these after the inherited fields.
 */
package app.crypto;

public final class Mem3BltOrder extends PatBltOrder {
	
	/**
	 * colourIndex and zeta have setters but no getters here, so only setColourIndex, setZeta and
	 * reset touch them.
	 */
	private int colourIndex;
	private int cacheId;
	private int srcX;
	private int srcY;
	private int cacheIndex;
	private int zeta;
	
	public Mem3BltOrder() {
		this.colourIndex = 0;
		this.cacheId = 0;
		this.srcX = 0;
		this.srcY = 0;		
		this.cacheIndex = 0;
		this.zeta = 0;
	}
	
    public final int getCacheId() {
    	return this.cacheId;
    }
    
    public final int getSrcX() {
    	return this.srcX;
    }

    public final int getSrcY() {
    	return this.srcY;
    }
    
    public final int getCacheIndex() {
    	return this.cacheIndex;
    }
    	
	public final void setColourIndex(int colourIndex) {
	 this.colourIndex = colourIndex; 
	}

	public final void setCacheId(int cacheId) {
	 this.cacheId = cacheId; 
	}
	
	public final void setSrcX(int srcX) {
	 this.srcX = srcX;
	}

	public final void setSrcY(int srcY) {
	 this.srcY = srcY; 
	}

	public final void setCacheIndex(int cacheIndex) {
	 this.cacheIndex = cacheIndex; 
	}
	
	public final void setZeta(int zeta) {
	 this.zeta = zeta; 
	}
	
	@Override
	public final void reset() {
		// super.reset() runs first, so DstBltOrder's fields are zeroed and PatBltOrder installs a
		// new Brush before this class clears its own fields.
		super.reset();
		this.colourIndex = 0;
		this.cacheId = 0;
		this.srcX = 0;
		this.srcY = 0;	
		this.cacheIndex = 0;
		this.zeta = 0;				
	}
}
