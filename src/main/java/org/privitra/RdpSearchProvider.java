/*
 * Serves search suggestions for saved servers. query treats the last path segment of the request
 * URI as a search term and looks up matching server hosts. It then copies each match into an
 * in-memory cursor laid out with the SearchManager suggestion columns. Insert, update and delete
 * change nothing, and getType always reports one fixed directory MIME type.
 */
package org.privitra;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.privitra.ServerDatabase;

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
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        
        // The term is lowercased before it is passed to the host lookup.
        String searchTerm = uri.getLastPathSegment().toLowerCase();
        Cursor cursor;
        MatrixCursor matrixCursor;
        
        ServerDatabase db = ServerDatabase.getInstance(getContext());
        db.open();
        try{
            cursor = db.queryServersByHost(searchTerm);
            // The lookup's row count sets the cursor's initial capacity. Each id fills both the
            // _id column and the intent data id column, so a chosen suggestion carries the stored
            // server id.
            matrixCursor = new MatrixCursor(
                    new String[] { "_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID},
                    cursor.getCount());        
            
            for(boolean cont = cursor.moveToFirst(); cont; cont = cursor.moveToNext()){
                Long id = cursor.getLong(cursor.getColumnIndex("_id"));
                // The second text line is built as, for port 3389, "Port:3389 user:" followed by
                // whatever ServerDatabase.getUser returns for that row.
                matrixCursor.addRow(new Object[]{ 
                        id,
                        cursor.getString(cursor.getColumnIndex("host")),
                        "Port:"+cursor.getString(cursor.getColumnIndex("port"))+" user:"+ServerDatabase.getUser(cursor),
                        id
                });
            }
            cursor.close();
            
        }finally{
            // The database is closed even if the lookup throws. The returned matrix cursor holds
            // copied values, so it stays readable after the close.
            db.close();
        }
        
        return matrixCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

}
