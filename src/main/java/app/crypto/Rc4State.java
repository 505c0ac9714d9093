package app.crypto;

public final class Rc4State {
	
	private int stateH;
	private int stateA;
	private int stateB;
	private int stateG;
	private int stateC;
	private int stateD;

    private int index;
    private byte[] table;
    private int stateI;
    private int stateJ;
    private int stateK;
    private int stateL;
    private int stateM;
    private int stateN;
    private int stateO;
    private int stateP;
    private int stateQ;

    private int stateE;
    private int stateF;
    private int stateR;

    public Rc4State() {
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
	
	public final int getStateH() {
		return this.stateH;
	}
	
	public final int getStateI() {
		return this.stateI;
	}
	
	public final int getStateK() {
		return this.stateK;
	}
	
	public final int getStateJ() {
		return this.stateJ;
	}
	
	public final int getStateL() {
		return this.stateL;
	}
	
	public final int getStateM() {
		return this.stateM;
	}
	
	public final int getStateO() {
		return this.stateO;
	}
	
	public final int getStateN() {
		return this.stateN;
	}
	
	public final int getStateP() {
		return this.stateP;
	}
	
	public final int getStateE() {
		return this.stateE;
	}
	
	public final int getStateF() {
		return this.stateF;
	}
	
	public final int getStateA() {
		return this.stateA;
	}

	public final int getStateB() {
		return this.stateB;
	}

	public final int getStateC() {
		return this.stateC;
	}
	
	public final int getStateD() {
		return this.stateD;
	}
	
	public final int getStateR() {
		return this.stateR;
	}
	
	public final byte[] getTable() {
		return this.table;
	}
	
	public final void setStateH(int stateH) {
		this.stateH = stateH;
	}
	
	public final void setStateE(int stateE) {
		this.stateE = stateE;
	}
	
	public final void setStateF(int stateF) {
		this.stateF = stateF;
	}
	
	public final void setStateB(int stateB) {
		this.stateB = stateB;
	}
	
	public final void setStateA(int stateA) {
		this.stateA = stateA;
	}
	
	public final void setStateC(int stateC) {
		this.stateC = stateC;
	}
	
	public final void setStateD(int stateD) {
		this.stateD = stateD;
	} 
	
	public final void setStateI(int stateI) {
		this.stateI = stateI;
	} 
	
	public final void setStateK(int stateK) {
		this.stateK = stateK;
	} 
	
	public final void setStateJ(int stateJ) {
		this.stateJ = stateJ;
	}
	
	public final void setStateL(int stateL) {
		this.stateL = stateL;
	}
	
	public final void setStateM(int stateM) {
		this.stateM = stateM;
	}
	
	public final void setStateO(int stateO) {
		this.stateO = stateO;
	}
	
	public final void setStateN(int stateN) {
		this.stateN = stateN;
	}
	
	public final void setStateP(int stateP) {
		this.stateP = stateP;
	}
	
	public final void setTable(byte[] table) {
		this.table = table;
	}
	
	public final void setStateR(int stateR) {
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
		this.table = new byte[256];
	}
	
	public final void setStateQ(int stateQ) {
		this.stateQ = stateQ;
	} 
}
