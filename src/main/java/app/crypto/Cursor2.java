package app.crypto;

public class Cursor2 extends ClipboardEvent {
	private int position;
	private int limit;
	
	public Cursor2() {
		this.position = 0;
		this.limit = 0;
	}
	
	public final int getSrcX() {
		return this.position;
	}
	
	public final int getSrcY() {
		return this.limit;
	}
	
	public final void setSrcX(int position) {
		this.position = position;
	}
	
	public final void setSrcY(int limit) {
		this.limit = limit;
	}
	
	@Override
	public void reset() {
		super.reset();
		this.position = 0;
		this.limit = 0;
	}
}
