package com.privitra;

public interface SessionListener {
	void connect();

	void setPaused(boolean pause);

	void disconnect();

	void refresh();
}
