/*
 * Finishes the activity held by the given remote view when any button of the dialog is clicked.
 */
package com.privitra;

import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener {
    FinishOnClickListener(AbstractRemoteView remoteView) {
        this.remoteView = remoteView;
    }

    final AbstractRemoteView remoteView;

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        remoteView.remoteActivity.finish();
    }
}
