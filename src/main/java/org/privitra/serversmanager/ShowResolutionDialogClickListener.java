/*
 * Opens ServerEdit's managed dialog 1 when the attached view is clicked; the clicked view itself
 * is not used.
 */
package org.privitra.serversmanager;

import android.view.View;

final class ShowResolutionDialogClickListener implements View.OnClickListener {

    final ServerEdit edit;
    
	ShowResolutionDialogClickListener(ServerEdit se) {
		this.edit = se;
	}

	@Override
	public final void onClick(View v) {
		edit.showDialog(1);
	}
}
