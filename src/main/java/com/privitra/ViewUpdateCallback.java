/*
 * On timeout, passes the left and top fixed at construction, with 0, to view.sendPointer.
 */
package com.privitra;

import com.privitra.util.TimerCallback;

final class ViewUpdateCallback implements TimerCallback {

	final RdpView view;
	private final int left;
	private final int top;

	ViewUpdateCallback(RdpView rdpView, int left, int top) {
		this.view = rdpView;
		this.left = left;
		this.top = top;
	}

	@Override
	public void onTimeout() {
		view.sendPointer(left, top, 0);
	}
}
