/*
 * Mutable state of a glyph index order: font, flags, mix mode, colours, clip and box rectangles,
 * an origin, and a text byte array with its own length. The fields have letter names, so the
 * getter or setter touching each one is the only guide to its meaning. reset zeroes every int
 * field and installs a fresh 256-byte text array.
 */
package app.crypto;

public final class GlyphIndexOrder {
	
	/**
	 * Read by getFontId and written by setFontId.
	 */
	private int stateH;
	/**
	 * stateA is the flags, stateB the mix mode, stateC the back colour and stateD the fore colour;
	 * stateG has no accessor and only reset writes it.
	 */
	private int stateA;
	private int stateB;
	private int stateG;
	private int stateC;
	private int stateD;

    private int index;
    /**
     * getText returns this array itself, not a copy.
     */
    private byte[] table;
    /**
     * The clip edges are stateI left, stateJ top, stateK right and stateL bottom, which follows
     * the getter names rather than the letter order.
     */
    private int stateI;
    private int stateJ;
    private int stateK;
    private int stateL;
    /**
     * The box edges follow the same pattern: stateM left, stateN top, stateO right, stateP bottom.
     */
    private int stateM;
    private int stateN;
    private int stateO;
    private int stateP;
    /**
     * Written only by setOpRedundant and cleared by reset.
     */
    private int stateQ;

    /**
     * The origin: getX reads stateE and getY reads stateF.
     */
    private int stateE;
    private int stateF;
    /**
     * Set through setLength, apart from the text array's own size, which reset fixes at 256.
     */
    private int stateR;

    /**
     * The text array is not allocated here, so getText returns null until reset first runs.
     */
    public GlyphIndexOrder() {
    	this.stateR = 0;
    	this.stateI = 0;
    	this.stateJ = 0;
    	this.stateK = 0;
    	this.stateL = 0;
    	this.stateM = 0;
    	this.stateN = 0;
    	this.stateO = 0;
    	this.stateP = 0;
    	this.stateE = 0;
    	this.stateF = 0;
    	this.stateA = 0;
    	this.stateB = 0;
    	this.stateC = 0;
    	this.stateD = 0;
    }
   
	public final void setIndex(int index) {
		this.index = index;
	}
	
	public final int getFontId() {
		return this.stateH;
	}
	
	public final int getClipLeft() {
		return this.stateI;
	}
	
	public final int getClipRight() {
		return this.stateK;
	}
	
	public final int getClipTop() {
		return this.stateJ;
	}
	
	public final int getClipBottom() {
		return this.stateL;
	}
	
	public final int getBoxLeft() {
		return this.stateM;
	}
	
	public final int getBoxRight() {
		return this.stateO;
	}
	
	public final int getBoxTop() {
		return this.stateN;
	}
	
	public final int getBoxBottom() {
		return this.stateP;
	}
	
	public final int getX() {
		return this.stateE;
	}
	
	public final int getY() {
		return this.stateF;
	}
	
	public final int getFlags() {
		return this.stateA;
	}

	public final int getMixMode() {
		return this.stateB;
	}

	public final int getBackColour() {
		return this.stateC;
	}
	
	public final int getForeColour() {
		return this.stateD;
	}
	
	public final int getLength() {
		return this.stateR;
	}
	
	public final byte[] getText() {
		return this.table;
	}
	
	public final void setFontId(int stateH) {
		this.stateH = stateH;
	}
	
	public final void setX(int stateE) {
		this.stateE = stateE;
	}
	
	public final void setY(int stateF) {
		this.stateF = stateF;
	}
	
	public final void setMixMode(int stateB) {
		this.stateB = stateB;
	}
	
	public final void setFlags(int stateA) {
		this.stateA = stateA;
	}
	
	public final void setBackColour(int stateC) {
		this.stateC = stateC;
	}
	
	public final void setForeColour(int stateD) {
		this.stateD = stateD;
	} 
	
	public final void setClipLeft(int stateI) {
		this.stateI = stateI;
	} 
	
	public final void setClipRight(int stateK) {
		this.stateK = stateK;
	} 
	
	public final void setClipTop(int stateJ) {
		this.stateJ = stateJ;
	}
	
	public final void setClipBottom(int stateL) {
		this.stateL = stateL;
	}
	
	public final void setBoxLeft(int stateM) {
		this.stateM = stateM;
	}
	
	public final void setBoxRight(int stateO) {
		this.stateO = stateO;
	}
	
	public final void setBoxTop(int stateN) {
		this.stateN = stateN;
	}
	
	public final void setBoxBottom(int stateP) {
		this.stateP = stateP;
	}
	
	public final void setText(byte[] table) {
		this.table = table;
	}
	
	public final void setLength(int stateR) {
		this.stateR = stateR;
	} 

	public final void reset() {
		this.stateH = 0;
		this.stateA = 0;
		this.stateB = 0;
		this.stateG = 0;
		this.stateC = 0;
		this.stateD = 0;
		this.stateI = 0;
		this.stateJ = 0;
		this.stateK = 0;
		this.stateL = 0;
		this.stateM = 0;
		this.stateN = 0;
		this.stateO = 0;
		this.stateP = 0;
		this.stateE = 0;
		this.stateF = 0;
		this.stateR = 0;
		this.stateQ = 0;
		// A new array is allocated on each reset rather than the old one being cleared, so an
		// array that getText handed out earlier keeps its bytes.
		this.table = new byte[256];
	}
	
	public final void setOpRedundant(int stateQ) {
		this.stateQ = stateQ;
	} 
}
