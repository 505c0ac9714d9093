/*
 * Answers suggestion queries by passing the lowercased last URI path segment to
 * ServerDatabase.queryServersByHost and copying each returned server into a suggestion row;
 * insert, update and delete change nothing and report 0 or null.
 */
package com.privitra;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

public class RdpSearchProvider extends ContentProvider {

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/com.privitra.search";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
		String filter = uri.getLastPathSegment().toLowerCase();
		ServerDatabase db = ServerDatabase.getInstance(getContext());
		db.open();
		try {
			Cursor dbCursor = db.queryServersByHost(filter);

			// The host is the first text line, port and user form the second, and the server id
			// goes into both _ID and the intent data id, so choosing a suggestion identifies the
			// saved server.
			String[] projection = new String[] { BaseColumns._ID,
					SearchManager.SUGGEST_COLUMN_TEXT_1,
					SearchManager.SUGGEST_COLUMN_TEXT_2,
					SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID };

			final MatrixCursor cursor = new MatrixCursor(projection, dbCursor.getCount());

			for (boolean hasItem = dbCursor.moveToFirst(); hasItem; hasItem = dbCursor.moveToNext()) {
				Long id = ServerDatabase.getId(dbCursor);
				// For example, port 3389 and user "admin" give the second line "Port:3389
				// user:admin".
				Object[] row = new Object[] { id,
						ServerDatabase.getHost(dbCursor),
						"Port:" + ServerDatabase.getPort(dbCursor) + " user:" + ServerDatabase.getUser(dbCursor),
						id };
				cursor.addRow(row);
			}
			dbCursor.close();

			return cursor;
		} finally {
			// The database is closed even when building the rows throws; the returned MatrixCursor
			// holds its own rows, so it stays readable afterwards.
			db.close();
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
