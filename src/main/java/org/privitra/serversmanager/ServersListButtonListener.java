/*
 * Dispatches clicks on the ServersList buttons by comparing the clicked view's id with the add,
 * settings, back and search ids, resolved by name at click time; any other id is ignored.
 */
package org.privitra.serversmanager;

import android.content.Intent;
import android.view.View;

import com.privitra.RemotePreferenceActivity;
import com.privitra.common.util.ResourceIds;

final class ServersListButtonListener implements View.OnClickListener {

    final ServersList list;
    
	private ServersListButtonListener(ServersList sl)	{
		this.list=sl;
	}

	/**
	 * The byte argument is ignored; it only selects this package-visible constructor, which
	 * delegates to the private one.
	 */
	ServersListButtonListener(ServersList sl, byte unused) {
		this(sl);
	}

	@Override
	public final void onClick(View v) {
		int vid = v.getId();
		if (vid == ResourceIds.getId(list, "id", "add")) {
			list.addServer();
		} else if (vid == ResourceIds.getId(list, "id", "settings")) {
			// Uses request code 4, so ServersList receives the preference screen's result under
			// that code.
			list.startActivityForResult(
					new Intent(list, RemotePreferenceActivity.class), 4);
		} else if (vid == ResourceIds.getId(list, "id", "back")) {
			// Back ends the whole process rather than finishing the activity.
			System.exit(0);
		} else if (vid == ResourceIds.getId(list, "id", "search")) {
			list.onSearchRequested();
		}
	}
	
	

}
