/*
 * Adapts the connection library's LogSink to android.util.Log under the tag "RDP". The view-facing
 * names log, debug and trace all funnel into logDebug, info into logInfo and error into logError,
 * so the output level is decided only in the four overrides below.
 */
package com.privitra;

import android.util.Log;

import rdp.model.LogSink;

public final class DebugLog extends LogSink
{
        // the view's and the connection thread's names for the levels
        public final void log( String message ) { logDebug(message); }
        public final void debug( String message ) { logDebug(message); }
        public final void trace( String message ) { logDebug(message); }
        public final void info( String message ) { logInfo(message); }
        public final void error( String message ) { logError(message); }

        @Override
        public final void logInfo( String message )
        {
        }

        @Override
        public final void logWarning( String message )
        {
                Log.w("RDP", message);
        }

        @Override
        public final void logError( String message )
        {
        	Log.e( "RDP", message );
        }

        /**
         * Debug messages are written with Log.w, so they show at warning level in logcat.
         */
        @Override
        public final void logDebug( String message )
        {
        	Log.w("RDP", message);
        }
}
