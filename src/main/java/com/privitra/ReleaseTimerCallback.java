/*
 * On timeout, moves a cursor still in state 7 back to state 2 and posts its redraw; otherwise it
 * restarts the hold timer.
 */
package com.privitra;

import com.privitra.util.TimerCallback;

final class ReleaseTimerCallback implements TimerCallback {

	final TouchPointerDrawable cursor;

	ReleaseTimerCallback(TouchPointerDrawable cursor) {
		this.cursor = cursor;
	}

	@Override
	public void onTimeout() {
		if (cursor.state == 7) {
			cursor.state = 2;
			cursor.hostView.post(new InvalidateRunnable(this));
		} else {
			cursor.holdTimer.restart();
		}
	}
}
