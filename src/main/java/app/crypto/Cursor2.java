package app.crypto;

public class Cursor2 extends ClipboardEvent {
	private int position;
	private int limit;
	
	public Cursor2() {
		this.position = 0;
		this.limit = 0;
	}
	
	public final int getPosition() {
		return this.position;
	}
	
	public final int getLimit() {
		return this.limit;
	}
	
	public final void setPosition(int position) {
		this.position = position;
	}
	
	public final void setLimit(int limit) {
		this.limit = limit;
	}
	
	@Override
	public void reset() {
		super.reset();
		this.position = 0;
		this.limit = 0;
	}
}
