package com.privitra;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
	final RemoteActivity activity;

	NoOpClickListener(RemoteActivity activity) {
		this.activity = activity;
	}
	/**
	 * Click handler that takes no action.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// do nothing
	} 
}
