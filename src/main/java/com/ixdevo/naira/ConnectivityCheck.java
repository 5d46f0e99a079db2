/*
 * Keeps a process-wide flag of network availability, taken from the no-connectivity extra of the
 * connectivity broadcast.
 */
package com.ixdevo.naira;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Declared in the manifest for the system's connectivity broadcast; until the first one comes, the
 * network counts as available.
 */
public class ConnectivityCheck extends BroadcastReceiver {

    private static volatile boolean available = true;

    static boolean isAvailable() {
        return available;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast that lacks the extra counts as connected.
        available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
