package com.privitra;

/**
 * Queued input. kind selects the fields: 0 scancode, 1 sendInput, 2 sendUnicode.
 */
final class InputEvent {
	final RdpView view;
	int kind;
	int keyCode;
	int pressed;
	int flags;
	int extra;
	int unicodeChar;

	InputEvent(RdpView rdpView, int type) {
		view = rdpView;
		kind = type;
	}

	InputEvent(RdpView rdpView, int type, byte marker) {
		this(rdpView, type);
	}
}
