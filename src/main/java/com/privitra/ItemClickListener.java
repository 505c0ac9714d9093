package com.privitra;

import android.content.DialogInterface;

final class ItemClickListener implements DialogInterface.OnClickListener {
	final RemoteActivity activity;

	ItemClickListener(RemoteActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * which indexes activity.keyList and must be within its bounds.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.sendShortKey(activity.keyList[which]);
	}
}
