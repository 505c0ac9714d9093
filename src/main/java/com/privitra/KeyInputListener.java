/*
 * Receives toolbar key names and the Ctrl and Alt toggle states.
 */
package com.privitra;

public interface KeyInputListener {
	void sendKey(String keyName);

	void setAltDown(boolean alt);

	void setCtrlDown(boolean ctrl);
}
