/*
 * Keeps saved remote connections and key/value options in a local SQLite file and turns cursor
 * rows back into connection settings with fallbacks. One shared instance owns the database handle;
 * each query and write method calls ensureOpen first, so the tables are created lazily on first
 * use and the handle may be closed between calls. Write methods mark a transaction successful if a
 * caller started one, but never begin or end one themselves. The static getters read a named
 * column from whatever row the caller's cursor is on.
 */
package com.privitra;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import rdp.model.ConnectionSettings;

/**
 * Singleton wrapper around the "remote.db" SQLite file with the "servers" and "options" tables.
 * Queries and writes open the database on demand: the search provider and readShortcuts close the
 * shared instance while other screens still hold it.
 */
public final class ServerDatabase
{
    /**
     * Index positions matter: insertServer and updateServer write entries 1 to 16 by index, and
     * each server query returns these columns, so reordering or inserting an entry changes which
     * column each value lands in.
     */
    public static final String[] SERVER_COLUMNS = { "_id", "title", "host", "port", "resolution", "protocol", "user", "pwd", "sound", "card", "path", "int1", "pre1", "pre2", "pre3", "pre4", "int2" };

    public static final String[] OPTION_COLUMNS = { "_id", "key", "value" };

    /**
     * Created by the first getInstance call; the Context passed then is kept and later arguments
     * are ignored.
     */
    private static ServerDatabase instance = null;

    private SQLiteDatabase database;

    private final Context context;

    private ServerDatabase( Context context )
    {
        this.context = context;
    }

    public static ServerDatabase getInstance( Context context )
    {
        if( instance == null )
        {
            instance = new ServerDatabase( context );
        }
        return instance;
    }

    /**
     * null until open() and again after close(), so a reference taken here is not valid across a
     * close.
     */
    public final SQLiteDatabase getDatabase()
    {
        return database;
    }

    // open handling
    public final boolean isOpen()
    {
        // True only when a handle exists and SQLite still reports it open.
        return database != null && database.isOpen();
    }

    public final void open()
    {
        // Runs only when no handle is held; the table statements use if not exists, so reopening
        // an existing file leaves its schema and rows as they are.
        if( database == null )
        {
            database = context.openOrCreateDatabase( "remote.db", SQLiteDatabase.CREATE_IF_NECESSARY, null );
            database.setVersion( 1 );
            database.execSQL( "create table if not exists servers(_id integer primary key autoincrement, title text not null, host text not null, port integer default 3389, protocol text, user text, pwd text, resolution text,path text, sound integer default 0, card integer default 0, desc text, pre1 text, pre2 text, pre3 text, pre4 text, pre5 text, pre6 text keyboard integer default 1033, " + "int1 integer, int2 integer,int3 integer);" );

            database.execSQL( "create table if not exists options(_id integer primary key autoincrement, key text not null, value text);" );
        }
    }

    public final void close()
    {
        if( database != null )
        {
            if( database.isOpen() )
            {
                database.close();
            }
            // Clearing the field lets the next open or ensureOpen create a fresh handle.
            database = null;
        }
    }

    /**
     * Create a new session using the host and port provided. if the session is
     * successfully created return the new rowId for that session, otherwise
     * return a -1 to indicate failure
     * 
     * @param host
     *            the host address
     * @param port
     *            the port number
     * @return rowId or -1 if failed
     */
    public final long insertServer( String title, String host, String port, String resolution, String protocol, String user, String pwd, Integer sound, Integer card, String path, Integer int1, String pre1, String pre2, String pre3, Integer int2, String pre4 )
    {
        // Parameters map to columns by index, not by order: int2 (the 15th value) goes to entry 16
        // and pre4 (the 16th) to entry 15.
        ContentValues cv = new ContentValues();

        cv.put( SERVER_COLUMNS[1], title );
        cv.put( SERVER_COLUMNS[2], host );
        cv.put( SERVER_COLUMNS[3], port );
        cv.put( SERVER_COLUMNS[4], resolution );
        cv.put( SERVER_COLUMNS[5], protocol );
        cv.put( SERVER_COLUMNS[6], user );
        cv.put( SERVER_COLUMNS[7], pwd );
        cv.put( SERVER_COLUMNS[8], sound );
        cv.put( SERVER_COLUMNS[9], card );
        cv.put( SERVER_COLUMNS[10], path );
        cv.put( SERVER_COLUMNS[11], int1 );
        cv.put( SERVER_COLUMNS[12], pre1 );
        cv.put( SERVER_COLUMNS[13], pre2 );
        cv.put( SERVER_COLUMNS[14], pre3 );
        cv.put( SERVER_COLUMNS[15], pre4 );
        cv.put( SERVER_COLUMNS[16], int2 );

        ensureOpen();
        // insert returns the new row id, or -1 if SQLite rejects the row, e.g. a null title or
        // host, which the schema declares not null.
        long result = database.insert( "servers", null, cv );

        // setTransactionSuccessful only marks a transaction a caller already began; ending it
        // stays with that caller.
        if( database.inTransaction() )
        {
            Log.d( "RDP", " transaction" );
            database.setTransactionSuccessful();
        }
        return result;
    }

    public final long insertServerFromConnection( ConnectionSettings settings, String title )
    {
        if( title == null )
        {
            // With no title given, the entry is named after the host, prefixed by the user when
            // present: user "admin", host "srv1" gives "admin@srv1".
            title = settings.host;
            if (settings.username != null) {
            	title = settings.username + "@" + title;
            }
        }

        // the default 800x600 is stored as "fit device"
        String resolution = ( settings.desktopWidth != 800 || settings.desktopHeight != 600 ) ? ( "" + settings.desktopWidth + "x" + settings.desktopHeight ) : "0x0";
        // Settings fields go into reused columns: performanceFlags into sound, localeId into card,
        // alternateShell into path, colourDepth into int1, domain into pre1, gatewayHostname into
        // pre2, shellWorkingDirectory into pre3; int2 is 0 and pre4 null. E.g. 1024x768 is stored
        // as "1024x768", 800x600 as "0x0".
        return insertServer( title, settings.host, "" + settings.port, resolution, "RDP", settings.username, settings.password, settings.performanceFlags, (int) settings.localeId, settings.alternateShell, settings.colourDepth, settings.domain, settings.gatewayHostname, settings.shellWorkingDirectory, 0, null );
    }

    /**
     * Creates an option
     * 
     * @param key
     * @param value
     * @return rowId or -1 if failed
     */
    public final long insertOption( String key, String value )
    {
        ContentValues cv = new ContentValues();

        cv.put( OPTION_COLUMNS[1], key );
        cv.put( OPTION_COLUMNS[2], value );

        ensureOpen();
        long result = database.insert( "options", null, cv );

        if( database.inTransaction() )
        {
            Log.d( "RDP", " transaction" );
            database.setTransactionSuccessful();
        }
        return result;
    }

    /**
     * Delete the session with the given rowId
     * 
     * @param rowId
     *            id of session to delete
     * @return true if deleted, false otherwise
     */
    public final boolean deleteServer( long rowId )
    {
        ensureOpen();
        // rowId is formatted into the where clause; the result is true when at least one row was
        // removed.
        boolean result = database.delete( "servers", "_id" + "=" + rowId, null ) > 0;

        if( database.inTransaction() )
        {
            Log.d( "RDP", " transaction" );
            database.setTransactionSuccessful();
        }
        return result;
    }

    /**
     * Return a Cursor over the list of all servers in the database
     * 
     * @return Cursor over all servers
     */
    public final Cursor queryServers( final String orderBy )
    {
        ensureOpen();

        // A null orderBy leaves the order to SQLite. On an empty table the cursor has no current
        // row after moveToFirst, so callers must check the count before reading.
        Cursor cursor = database.query( "servers", SERVER_COLUMNS, null, null, null, null, orderBy );

        cursor.moveToFirst();

        return cursor;
    }

    public final Cursor queryAllOptions()
    {
        ensureOpen();
        Cursor cursor = database.query( "options", OPTION_COLUMNS, null, null, null, null, null );
        cursor.moveToFirst();
        return cursor;
    }

    private final void ensureOpen()
    {
        if( !isOpen() )
        {
            open();
        }
    }

    /**
     * Return a Cursor positioned at the session that matches the given rowId
     * 
     * @param rowId
     *            id of server to retrieve
     * @return Cursor positioned to matching session, if found
     * @throws SQLException
     *             if session could not be found/retrieved
     */
    public final Cursor queryServerById( long rowId ) throws SQLException
    {
        ensureOpen();

        Cursor cursor = database.query( "servers", SERVER_COLUMNS, "_id" + "=" + rowId, null, null, null, null );

        // Only an exact single match is returned; otherwise the cursor is closed before
        // SQLException is thrown, so the caller owns only successful cursors.
        if( cursor != null && cursor.getCount() == 1 )
        {
            cursor.moveToFirst();
            return cursor;
        }
        if( cursor != null )
        {
            cursor.close();
        }
        throw new SQLException( "No server matching ID: " + rowId );
    }

    /**
     * Return a Cursor over the servers whose host contains the given text
     * 
     * @return Cursor over matching sessions
     */
    public final Cursor queryServersByHost(String host)
    {
        ensureOpen();
        // host must be non-empty, since charAt(0) is read. Missing leading and trailing % are
        // added for a contains match: "10.0" becomes "%10.0%", "%lab" becomes "%lab%". The text is
        // bound as an argument, yet % and _ inside it still act as LIKE wildcards.
        if(host.charAt(0) != '%')
        {
        	host = "%" + host;
        }
        
        if( host.charAt(host.length()-1) != '%')
        {
        	host = host + "%";
        }

        Cursor cursor = database.query( "servers", SERVER_COLUMNS, "host like ?", new String[] { host }, null, null, null );

        cursor.moveToFirst();

        return cursor;
    }
    
    /**
     * Update the session using the details provided. The server to be updated
     * is specified using the rowId, and it is altered to use the host and port
     * values passed in
     * 
     * @param rowId
     *            id of session to update
     * @param host
     *            host details to update
     * @param port
     *            port details to update
     * @return true if the session was successfully updated, false otherwise
     */
    public final boolean updateServer( long rowId, String title, String host, String port, String resolution, String protocol, String user, String pwd, Integer sound, Integer card, String path, Integer int1, String pre1, String pre2, String pre3, Integer int2, String pre4 )
    {
        ContentValues cv = new ContentValues();
        cv.put( SERVER_COLUMNS[1], title );
        cv.put( SERVER_COLUMNS[2], host );
        cv.put( SERVER_COLUMNS[3], port );
        cv.put( SERVER_COLUMNS[4], resolution );
        cv.put( SERVER_COLUMNS[5], protocol );
        cv.put( SERVER_COLUMNS[6], user );
        cv.put( SERVER_COLUMNS[7], pwd );
        cv.put( SERVER_COLUMNS[8], sound );
        cv.put( SERVER_COLUMNS[9], card );
        cv.put( SERVER_COLUMNS[10], path );
        cv.put( SERVER_COLUMNS[11], int1 );
        cv.put( SERVER_COLUMNS[12], pre1 );
        cv.put( SERVER_COLUMNS[13], pre2 );
        cv.put( SERVER_COLUMNS[14], pre3 );
        cv.put( SERVER_COLUMNS[15], pre4 );
        cv.put( SERVER_COLUMNS[16], int2 );
        ensureOpen();
        // true when at least one row with that _id was changed.
        boolean result = database.update( "servers", cv, "_id" + "=" + rowId, null ) > 0;

        if( database.inTransaction() )
        {
            Log.d( "RDP", " transaction" );
            database.setTransactionSuccessful();
        }
        return result;
    }

    // server cursor

    public static long getId( Cursor cursor )
    {
        // Cursor getters read by column name from the current row; the cursor must be positioned
        // on a row and must include the column.
        return cursor.getLong( cursor.getColumnIndex( "_id" ) );
    }

    public static String getTitle( Cursor cursor )
    {
        return cursor.getString( cursor.getColumnIndex( "title" ) );
    }

    public static String getHost( Cursor cursor )
    {
        return cursor.getString( cursor.getColumnIndex( "host" ) );
    }

    public static String getProtocol( Cursor cursor )
    {
        return cursor.getString( cursor.getColumnIndex( "protocol" ) );
    }

    public static String getPort( Cursor cursor )
    {
        return cursor.getString( cursor.getColumnIndex( "port" ) );
    }

    /**
     * Needs at least three characters and an 'x' after the first one: "1024x768" passes, "x768"
     * and null fail, and "1024x" passes with an empty height.
     */
    private static final boolean isValidResolution(String res)
    {
    	return res != null && res.length() >= 3 && res.indexOf('x') > 0;
    }
    
    public static String getWidth( Cursor cursor )
    {
        String resolution = cursor.getString( cursor.getColumnIndex( "resolution" ) );

        // The stored text "Fit Device" maps to "0"; missing or malformed values fall back to "800"
        // here and "600" in getHeight, and "0x0" yields "0" through the normal parse.
        if( "Fit Device".equals( resolution ) )
        {
            return "0"; // Fit to device
        }
        else if(isValidResolution(resolution))
        {
        	return resolution.substring( 0, resolution.indexOf( 'x' ) );
        }
        else
        {
        	return "800";
        }
    }

    public static String getHeight( Cursor cursor )
    {
        String resolution =  cursor.getString( cursor.getColumnIndex( "resolution" ) );
        
        if( "Fit Device".equals( resolution ) )
        {
            return "0"; // Fit to device
        }
        else if(isValidResolution(resolution))
        {
        	return resolution.substring( resolution.indexOf( 'x' ) + 1 );
        }
        else
        {
        	return "600";
        }
    }

    /**
     * Unlike getWidth and getHeight, any other value, including null, is returned as stored.
     */
    public static String getResolution( Cursor cursor )
    {
    	String resolution =  cursor.getString( cursor.getColumnIndex( "resolution" ) );
        
        if( "Fit Device".equals( resolution ) )
        {
           resolution = "0x0";
        }
        return resolution;
    }

    /**
     * A null user or password is returned as an empty string.
     */
    public static String getUser( Cursor cursor )
    {
    	String user = cursor.getString( cursor.getColumnIndex( "user" ) );
        return user == null ? "" : user;
    }

    public static String getPassword( Cursor cursor )
    {
    	String pwd = cursor.getString( cursor.getColumnIndex( "pwd" ) );
        return pwd == null ? "" : pwd;
    }
    
    /**
     * Each isSoundBit getter tests one bit of the integer in the sound column; e.g. a stored 0x41
     * makes isSoundBit1 and isSoundBit64 true and the rest false, apart from isSoundBit512Clear,
     * which is true when bit 0x200 is zero.
     */
    public static boolean isSoundBit1(Cursor cursor)
    {
    	return (cursor.getInt( cursor.getColumnIndex( "sound" ) ) & 0x01) != 0;
    }

    public static boolean isSoundBit2(Cursor cursor)
    {
    	return (cursor.getInt( cursor.getColumnIndex( "sound" ) ) & 0x02) != 0;
    }
    
    public static boolean isSoundBit4(Cursor cursor)
    {
    	return (cursor.getInt( cursor.getColumnIndex( "sound" ) ) & 0x04) != 0;
    }
    
    public static boolean isSoundBit8(Cursor cursor)
    {
    	return (cursor.getInt( cursor.getColumnIndex( "sound" ) ) & 0x08) != 0;
    }
    
    public static boolean isSoundBit64(Cursor cursor)
    {
    	return (cursor.getInt( cursor.getColumnIndex( "sound" ) ) & 0x40) != 0;
    }
    
    public static boolean isSoundBit1024(Cursor cursor)
    {
    	return (cursor.getInt( cursor.getColumnIndex( "sound" ) ) & 0x400) != 0;
    }

    public static boolean isSoundBit2048(Cursor cursor)
    {
    	return (cursor.getInt( cursor.getColumnIndex( "sound" ) ) & 0x800) != 0;
    }
    
    public static boolean isSoundBit128(Cursor cursor)
    {
    	return (cursor.getInt( cursor.getColumnIndex( "sound" ) ) & 0x80) != 0;
    }
    
    public static boolean isSoundBit16(Cursor cursor)
    {
    	return (cursor.getInt( cursor.getColumnIndex( "sound" ) ) & 0x10) != 0;
    }
    
    public static boolean isSoundBit32(Cursor cursor)
    {
    	return (cursor.getInt( cursor.getColumnIndex( "sound" ) ) & 0x20) != 0;
    }
    
    public static boolean isSoundBit256(Cursor cursor)
    {
    	return (cursor.getInt( cursor.getColumnIndex( "sound" ) ) & 0x100) != 0;
    }
    
    public static boolean isSoundBit512Clear(Cursor cursor)
    {
    	return (cursor.getInt( cursor.getColumnIndex( "sound" ) ) & 0x200) == 0;
    }
    
    public static boolean isSoundBit4096(Cursor cursor)
    {
    	return (cursor.getInt( cursor.getColumnIndex( "sound" ) ) & 0x1000) != 0;
    }
    
    public static int getSoundFlags( Cursor cursor )
    {
        return cursor.getInt( cursor.getColumnIndex( "sound" ) );
    }

    /**
     * Reads the card column; zero or a negative value yields 1033.
     */
    public static int getKeyboardLayout( Cursor cursor )
    {
    	int layout = cursor.getInt( cursor.getColumnIndex( "card" ) );
    	return layout <= 0 ? 1033 : layout;
    }

    public static String getPath( Cursor cursor )
    {
        return cursor.getString( cursor.getColumnIndex( "path" ) );
    }

    /**
     * Values below 8, including 0, yield 16; e.g. 24 stays 24 and 4 becomes 16.
     */
    public static int getColorDepth( Cursor cursor )
    {
    	int depth = cursor.getInt( cursor.getColumnIndex( "int1" ) );
        return depth < 8 ? 16 : depth; 
    }
    
    public static String getPre1(Cursor cursor)
    {
    	return cursor.getString( cursor.getColumnIndex( "pre1" ) );
    }
    
    // options cursor

    public static String getOptionValue( Cursor cursor )
    {
        return cursor.getString( cursor.getColumnIndex( "value" ) );
    }

    /**
     * Seven key combinations separated by tab characters, stored as one option value.
     */
    public final static String defaultShortcuts()
    {
    	return "CONTROL+ALT+DELETE\tCONTROL+ESCAPE\tALT+TAB\tALT+F4\tESCAPE\tPRINTSCREEN\tF1";
    }

    /**
     * Whether the "shorcut" row exists or not, it ends up holding the defaults: a missing row is
     * inserted, an existing one is overwritten, and the defaults are returned. The key is spelled
     * "shorcut" here and in getShortcuts, and both must match the stored rows.
     */
    public final String getOrCreateShortcuts()
    {
    	long shortcutId = 0;
    	boolean add = false;
        Cursor cursor = queryOption("shorcut");
    	if(cursor.moveToFirst())
    	{
    		shortcutId = ServerDatabase.getId(cursor);
    	}
    	else
    	{
    		add = true;
    		insertOption("shorcut", ServerDatabase.defaultShortcuts());
    	}
    	cursor.close();
    	if(!add)
    	{
    		updateOption(shortcutId, "shorcut", ServerDatabase.defaultShortcuts());
    	}
    	return ServerDatabase.defaultShortcuts();
    }
    
    /**
     * Returns the first stored "shorcut" value; on first use it stores and returns the defaults,
     * so later calls read the row.
     */
    public final String getShortcuts()
    {
    	String shortcuts = null;
        Cursor cursor = queryOption("shorcut");
    	if(cursor.moveToFirst())
    	{
    		shortcuts = ServerDatabase.getOptionValue(cursor);
    	}
    	else
    	{
    		shortcuts = defaultShortcuts();
    		insertOption("shorcut", defaultShortcuts());
    	}
    	cursor.close();
        return shortcuts;
    }

    /**
     * open() here does nothing if a handle is already held, while close() at the end drops the
     * shared handle whatever state it was in before.
     */
    public final static String readShortcuts(final Context context)
    {
    	final ServerDatabase db = ServerDatabase.getInstance(context);
    	db.open();
    	final String shortcuts = db.getShortcuts();
    	db.close();
    	return shortcuts;
    }
    
    public final Cursor queryOption(String key)
    {
        ensureOpen();

        // key goes through String.valueOf, so a null key searches for the text "null"; the cursor
        // is moved to the first match.
        Cursor cursor = database.query( "options", OPTION_COLUMNS, "key=?", new String[] { String.valueOf( key ) }, null, null, null );
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Update the option using the details provided. The option to be updated
     * is specified using the rowId, and it is altered to use the key and
     * value passed in
     * 
     * @param rowId
     *            id of option to update
     * @return true if the option was successfully updated, false otherwise
     */
    public final boolean updateOption( long rowId, String key, String value )
    {
        ContentValues cv = new ContentValues();
        cv.put( OPTION_COLUMNS[1], key );
        cv.put( OPTION_COLUMNS[2], value );

        ensureOpen();
        // Key and value are both rewritten for the row with this _id; true when a row changed.
        boolean result = database.update( "options", cv, "_id" + "=" + rowId, null ) > 0;

        if( database.inTransaction() )
        {
            Log.d( "RDP", " transaction" );
            database.setTransactionSuccessful();
        }
        return result;
    }

    /**
     * int2 as an integer; getPre2 to getPre4 below return their text columns as stored, possibly
     * null.
     */
    public static int getInt2( Cursor cursor )
    {
        return cursor.getInt( cursor.getColumnIndex( "int2" ) );
    }

	public static String getPre2(Cursor cursor)
	{
		return cursor.getString( cursor.getColumnIndex( "pre2") );
	}

	public static String getPre3(Cursor cursor)
	{
		return cursor.getString( cursor.getColumnIndex( "pre3") );
	}

	public static String getPre4(Cursor cursor)
	{
		return cursor.getString( cursor.getColumnIndex( "pre4") );
	}
}
