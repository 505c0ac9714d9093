/*
 * When the touch input channel reports it is ready, recommends a desktop size taken from the
 * view's longer and shorter sides, each raised to at least 1024x768. The screen is unlocked and
 * the hint shown only if a side already reaches that default; for example, 1280x720 gives
 * 1280x768.
 */
package com.privitra;

import app.input.InputChannelListener;

final class TouchRemotingListener implements InputChannelListener {
	final RdpConnectionThread thread;
	
	TouchRemotingListener(RdpConnectionThread thread) {
		this.thread = thread;
	}

	@Override
	public final void onInitialized() {
		final int DEFAULT_WIDTH = 1024;
		final int DEFAULT_HEIGT = 768;
		int surfaceWidth = thread.view.getWidth();
		int surfaceHeight = thread.view.getHeight();
		int width = Math.max(surfaceWidth, surfaceHeight);
		int height = Math.min(surfaceWidth, surfaceHeight);
		
		if (width >= DEFAULT_WIDTH || height >= DEFAULT_HEIGT) {
			if (width < DEFAULT_WIDTH)
				width = DEFAULT_WIDTH;
			if (height < DEFAULT_HEIGT)
				height = DEFAULT_HEIGT;
			
			thread.view.unlockScreen();
			thread.view.sendTextMessage("Touch remoting is enabled. Recommend resolution is " + width + "x" + height,
					false);
		}
	}
}
