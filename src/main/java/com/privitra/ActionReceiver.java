/*
 * Finishes each Finishable held in the public static openSessions list whenever any broadcast
 * arrives, without reading the intent; every entry is cast, so each element must implement
 * Finishable.
 */
package com.privitra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActionReceiver extends BroadcastReceiver {

    public static List openSessions = new ArrayList();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("REMOTE", " close all RDP instances");
        for (Iterator i = openSessions.iterator(); i.hasNext();) {
            Finishable session = (Finishable) i.next();
            session.finish();
        }
    }
}
