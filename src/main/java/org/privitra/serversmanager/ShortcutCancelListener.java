/*
 * Negative-button listener of the shortcut dialog; it does nothing, so the list and the stored
 * shortcuts stay unchanged.
 */
package org.privitra.serversmanager;

import android.content.DialogInterface;

final class ShortcutCancelListener implements
		DialogInterface.OnClickListener {
	final ShortcutList list;
	ShortcutCancelListener(ShortcutList list)
	{
		this.list = list;
	}
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
	}
}
