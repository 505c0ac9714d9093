package app.crypto;

public final class Counters extends BitmapEvent {
	
	private int alpha;
	private int beta;
	private int gamma;
	private int delta;
	private int epsilon;
	private int zeta;
	
	public Counters() {
		this.alpha = 0;
		this.beta = 0;
		this.gamma = 0;
		this.delta = 0;		
		this.epsilon = 0;
		this.zeta = 0;
	}
	
    public final int getCacheId() {
    	return this.beta;
    }
    
    public final int getSrcX() {
    	return this.gamma;
    }

    public final int getSrcY() {
    	return this.delta;
    }
    
    public final int getCacheIndex() {
    	return this.epsilon;
    }
    	
	public final void setAlpha(int alpha) {
	 this.alpha = alpha; 
	}

	public final void setCacheId(int beta) {
	 this.beta = beta; 
	}
	
	public final void setSrcX(int gamma) {
	 this.gamma = gamma;
	}

	public final void setSrcY(int delta) {
	 this.delta = delta; 
	}

	public final void setCacheIndex(int epsilon) {
	 this.epsilon = epsilon; 
	}
	
	public final void setZeta(int zeta) {
	 this.zeta = zeta; 
	}
	
	@Override
	public final void reset() {
		super.reset();
		this.alpha = 0;
		this.beta = 0;
		this.gamma = 0;
		this.delta = 0;	
		this.epsilon = 0;
		this.zeta = 0;				
	}
}
