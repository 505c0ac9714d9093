package org.privitra.serversmanager;

import android.content.DialogInterface;

final class ServerPathChoiceListener implements
		DialogInterface.OnClickListener {

	final ServerEdit edit;
	private final String[] compairWidths;

	ServerPathChoiceListener(ServerEdit se,
			String[] compairWs) {
		this.edit = se;
		this.compairWidths = compairWs;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		String width = compairWidths[which];
		// The last choice always becomes "0x0" whatever its label; the others pass their array
		// entry unchanged.
		if (which == compairWidths.length - 1) {
			width = "0x0";
		}
		ServerEdit.setResolution(edit, width);
	}
}
