package com.cydevia.lagulinkinpark;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the cache may use the network now: only while the device is connected. */
final class ConnectionPolicy {

    private ConnectionPolicy() {}

    static boolean isAllowed() {
        Context context = AndromoApplication.getAppContext();
        if (context == null) return false;
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = (manager == null) ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** Queued downloads may start under the same rule. */
    static boolean canDownload() {
        return isAllowed();
    }
}
