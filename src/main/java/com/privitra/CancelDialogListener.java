package com.privitra;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnCancelListener {
	final RemoteActivity activity;

	CancelDialogListener(RemoteActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Cancelling the dialog closes the whole activity.
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.finish();	
	}
}
