/*
 * Posted to the view's thread to redraw the touch cursor's rectangle, offset by the view's scroll
 * just as the cursor is drawn.
 */
package com.privitra;

final class InvalidateRunnable implements Runnable {

	final ReleaseTimerCallback owner;

	InvalidateRunnable(ReleaseTimerCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		int scrollX = owner.cursor.hostView.getScrollX();
		int scrollY = owner.cursor.hostView.getScrollY();
		owner.cursor.hostView.invalidate(owner.cursor.posX + scrollX, owner.cursor.posY + scrollY, owner.cursor.posX
				+ scrollX + owner.cursor.width, owner.cursor.posY + scrollY + owner.cursor.height);
	}
}
