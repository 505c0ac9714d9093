/*
 * Calls ServerEdit.showHint with the save-password string each time the attached view gains focus;
 * losing focus does nothing.
 */
package org.privitra.serversmanager;

import android.view.View;

import com.privitra.common.util.ResourceIds;

final class ServerSaveHintFocusListener implements
		View.OnFocusChangeListener {
	final ServerEdit edit;

	ServerSaveHintFocusListener(ServerEdit se) {
		this.edit = se;
	}

	@Override
	public final void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus)
			edit.showHint(ResourceIds.getId(edit, "string", "save_password"));
	}
}
