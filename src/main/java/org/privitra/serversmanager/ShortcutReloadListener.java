/*
 * Confirm-button listener of the reset warning dialog; it replaces the shown shortcuts with the
 * defaults through ShortcutList.loadDefaultShortcuts.
 */
package org.privitra.serversmanager;

import android.content.DialogInterface;

final class ShortcutReloadListener implements
		DialogInterface.OnClickListener {
	final ShortcutList list;
	ShortcutReloadListener(ShortcutList list)
	{
		this.list = list;
	}
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		ShortcutList.loadDefaultShortcuts(list);
	}
}
