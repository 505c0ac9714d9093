package org.privitra.serversmanager;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.privitra.common.util.ResourceIds;

final class PasswordConfirmListener implements
		DialogInterface.OnClickListener {

	private final View view;
	final ServersList list ;
	
	PasswordConfirmListener(ServersList sl, View textEntryView) {
		this.list=sl;
		this.view = textEntryView;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {

		// Reads password_edit from the dialog view passed in, not from the activity. The text,
		// which may be empty, goes to ServersList.checkPassword.
		EditText passwordEdit = ((EditText) view
				.findViewById(ResourceIds.getId(list, "id", "password_edit")));
		String newPassword = passwordEdit.getText().toString();
		ServersList.checkPassword(list, newPassword);
	}
}
