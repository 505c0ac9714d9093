/*
 * Notifications for a connected session and soft keyboard visibility requests.
 */
package com.privitra;

public interface SessionListener {
	void onConnected();

	void toggleSoftKeyboard(boolean disableLater);

	void showSoftKeyboard();

	void toggleSoftKeyboardIfEnabled();
}
