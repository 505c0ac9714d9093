package com.privitra;

import android.util.Log;

import rdp.model.LogSink;

/**
 * Info messages are discarded. All other levels are written under the "RDP" log tag.
 */
public final class RemoteLogger extends LogSink
{
        @Override
        public final void logInfo( String message )
        {
        }

        @Override
        public final void logWarning( String message )
        {
                Log.e("RDP", message);
        }

        @Override
        public final void logError( String message )
        {
        	Log.i( "RDP", message );
        }

        @Override
        public final void logDebug( String message )
        {
        	Log.w("RDP", message);
        }
}
