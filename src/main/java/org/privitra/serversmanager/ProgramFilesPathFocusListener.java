/*
 * Offers a "C:\Program Files\" prefix in the ServerEdit program-path field while that field has
 * focus, and removes the prefix again if it was left untouched.
 */
package org.privitra.serversmanager;

import android.view.View;

final class ProgramFilesPathFocusListener implements
		View.OnFocusChangeListener {
	final ServerEdit edit;

	ProgramFilesPathFocusListener(ServerEdit se) {
		this.edit = se;
	}

	/**
	 * 当program files textview获得或失去焦点的时候调用，如果文本框为空，则填充值"C:\Program
	 * Files\"
	 * */
	@Override
	public final void onFocusChange(View v, boolean hasFocus) {
		String path = edit.programPath.getText().toString();
		if (hasFocus) {
			if (path == null || path.length() <= 0) {
				edit.programPath.setText("C:\\Program Files\\");
				ServerEdit.selectEnd(edit.programPath);
			}
		} else {
			// Only the exact untouched prefix is cleared on losing focus, so any path typed after
			// it stays.
			if ("C:\\Program Files\\".equals(path)) {
				edit.programPath.setText("");
			}
		}
	}
}
