/*
 * Turns a tapped item of the resolution choice dialog into a resolution string and hands it to
 * ServerEdit.setResolution.
 */
package org.privitra.serversmanager;

import android.content.DialogInterface;

final class ResolutionChoiceListener implements
		DialogInterface.OnClickListener {

	final ServerEdit edit;
	private final String[] resolutions;

	ResolutionChoiceListener(ServerEdit se,
			String[] resolutions) {
		this.edit = se;
		this.resolutions = resolutions;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		String resolution = resolutions[which];
		// The last entry is sent as "0x0" whatever its text; with four entries, which == 3 sends
		// "0x0".
		if (which == resolutions.length - 1) {
			resolution = "0x0";
		}
		ServerEdit.setResolution(edit, resolution);
	}
}
