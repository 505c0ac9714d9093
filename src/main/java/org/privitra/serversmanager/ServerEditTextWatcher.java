/*
 * Before each text change, records whether the server name still equals the default "user@address"
 * form. After each change, refreshes the ServerEdit button state.
 */
package org.privitra.serversmanager;

import android.text.Editable;
import android.text.TextWatcher;

final class ServerEditTextWatcher implements TextWatcher {

	final ServerEdit edit;
	
	ServerEditTextWatcher(ServerEdit se){
		this.edit = se;
	}
	
	@Override
	public final void afterTextChanged(Editable s) {
		edit.setBtnStatus();
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		String addr = edit.serverAddress.getText().toString();
		// With an empty address the name counts as automatic. Otherwise only an exact match such
		// as "admin@host" for user "admin" and address "host" keeps autoName true.
		if(addr==null || addr.length()==0)
		{
			edit.autoName = true;
			return;
		}
		String server = edit.serverName.getText().toString();		
		edit.autoName = server.equals(edit.userName.getText().toString()+ "@" + edit.serverAddress.getText().toString());
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {			
	}
}
