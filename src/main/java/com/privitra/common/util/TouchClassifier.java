package com.privitra.common.util;

import android.view.MotionEvent;

/**
 * Sorts a touch for AbstractRemoteView.onTouchEvent: 1 a stylus (handled as a direct touch), 2 a
 * stylus with its button held (the right mouse button), 0 anything else.
 */
public final class TouchClassifier {
	public static int classify(MotionEvent event) {
		if (event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS)
			return 0;
		return (event.getButtonState() & (MotionEvent.BUTTON_STYLUS_PRIMARY | MotionEvent.BUTTON_SECONDARY)) != 0 ? 2 : 1;
	}
}
