/*
 * Bridges the Android service binding lifecycle into MainActivity's shared fields. On connect it
 * takes the service object out of the binder, stores it on the activity, gives it the activity as
 * context and marks it bound. On disconnect it clears the bound flag and detaches the context
 * while keeping the service reference.
 */
package com.ixnovia;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.ixrara.ixnovia.comm.IxnoViaBinder;

/**
 * ServiceConnection for binding to the IxnoVia service.
 */
class CallServiceConnection implements ServiceConnection {
    final MainActivity activity;

    CallServiceConnection(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The binder must be a IxnoViaBinder, or the cast throws.
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
        IxnoViaBinder ixnoViaBinder = (IxnoViaBinder) binder;
        // If getService returns null, nothing is marked bound and no reports are sent.
        activity.service = ixnoViaBinder.getService();
        if (activity.service != null) {
            activity.service.setContext(activity);
            activity.serviceBound = true;
            // connected is set here before the two reports, so a later reconnect that still finds
            // the flag true skips both reports.
            if (!activity.connected) {
                activity.connected = true;
                activity.service.reportUserInfo(0);
                activity.service.reportEvent("MainActivity");
            }
        }
        Log.d(MainActivity.TAG, "MainActivity,onServiceConnected()");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        activity.serviceBound = false;
        // service is kept rather than nulled, so this check only matters when getService returned
        // null on connect.
        if (activity.service != null) {
            activity.service.setContext(null);
        }
        Log.d(MainActivity.TAG, "MainActivity,onServiceDisconnected()");
    }
}
