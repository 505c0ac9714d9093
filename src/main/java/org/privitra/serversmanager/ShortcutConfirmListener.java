/*
 * Positive-button listener of the shortcut dialog. It reads the four spinner selections from the
 * dialog view, joins them into one "+"-separated shortcut and passes the result to
 * ShortcutList.addShortcut.
 */
package org.privitra.serversmanager;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;

import com.privitra.common.util.ResourceIds;

final class ShortcutConfirmListener implements
		DialogInterface.OnClickListener {
	final ShortcutList list;

	private final View view;

	ShortcutConfirmListener(ShortcutList list, View textEntryView) {
		this.list = list;
		this.view = textEntryView;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		// The spinners are looked up in the inflated dialog view held here, not in the activity's
		// own layout.
		Spinner ctrl1 = (Spinner) view.findViewById(ResourceIds.getId(list, "id", "Spinner01"));
		Spinner ctrl2 = (Spinner) view.findViewById(ResourceIds.getId(list, "id", "Spinner02"));
		Spinner ctrl3 = (Spinner) view.findViewById(ResourceIds.getId(list, "id", "Spinner03"));
		Spinner key = (Spinner) view.findViewById(ResourceIds.getId(list, "id", "Spinner04"));
		// joinKeys drops null or blank selections, so Ctrl, blank, blank and C give "Ctrl+C".
		String joinedKey = ShortcutList.joinKeys((String) ctrl1.getSelectedItem(),
				(String) ctrl2.getSelectedItem(),
				(String) ctrl3.getSelectedItem(),
				(String) key.getSelectedItem());
		// Whether this replaces an item or is appended depends on ShortcutList.selectedPosition,
		// which was set before the dialog opened.
		ShortcutList.addShortcut(list, joinedKey);
	}
}
