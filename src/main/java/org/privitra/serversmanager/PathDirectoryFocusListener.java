/*
 * Fills the empty working-directory field of the ServerEdit screen from the program path. It runs
 * on every focus change of the attached view, whether focus is gained or lost.
 */
package org.privitra.serversmanager;

import android.view.View;

final class PathDirectoryFocusListener implements
		View.OnFocusChangeListener {

	final ServerEdit edit;

	PathDirectoryFocusListener(ServerEdit se) {
		this.edit = se;
	}

	@Override
	public final void onFocusChange(View v, boolean hasFocus) {
		/** 工作路径为空时，用程序路径的目录部分填充 */
		String program = edit.programPath.getText().toString();
		if (program == null) {
			return;
		}
		String directory = edit.workingDirectory.getText().toString();
		if (directory != null && directory.length() > 0) {
			return;
		}
		// Only a backslash counts as a separator, and the kept prefix includes it, so
		// "C:\App\run.exe" gives "C:\App\". A path with no backslash, or one only at index 0,
		// leaves the field empty.
		int slashIdx = program.lastIndexOf('\\');
		if (slashIdx > 0) {
			edit.workingDirectory.setText(program.substring(0, slashIdx + 1));
			ServerEdit.selectEnd(edit.workingDirectory);
		}
	}
}
