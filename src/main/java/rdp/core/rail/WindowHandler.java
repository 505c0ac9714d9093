package rdp.core.rail;

import app.core.error.DecodeException;

import java.io.IOException;

/** Moves or sizes a RemoteApp window on the server (MS-RDPERP). */
public interface WindowHandler {
	void setWindowBounds(int windowId, int x, int y, int width, int height) throws DecodeException, IOException;
}
