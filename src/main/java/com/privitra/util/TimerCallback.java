package com.privitra.util;

/** Called on the timer's own thread when a CountdownTimer runs out. */
public interface TimerCallback {
	void onTimeout();
}
