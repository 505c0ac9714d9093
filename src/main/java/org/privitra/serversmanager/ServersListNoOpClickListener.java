/*
 * Dialog button listener for ServersList whose click does nothing, so pressing the button only
 * lets the dialog dismiss.
 */
package org.privitra.serversmanager;

import android.content.DialogInterface;

final class ServersListNoOpClickListener implements
		DialogInterface.OnClickListener {

	final ServersList list;
	
	ServersListNoOpClickListener(ServersList sl) {
		this.list = sl;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
