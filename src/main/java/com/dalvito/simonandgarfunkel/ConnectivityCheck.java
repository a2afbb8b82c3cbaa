package com.dalvito.simonandgarfunkel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's network state. The application context is set
 * by AudioCacheService.onCreate.
 */
public class ConnectivityCheck
{
    /**
     * Null until AudioCacheService.onCreate sets it. A call before then throws
     * NullPointerException in manager().
     */
    static Context appContext;

    /** Whether a network is connected. */
    public static boolean isAvailable()
    {
        NetworkInfo info = manager().getActiveNetworkInfo();
        // With no active network the info is null, which counts as unavailable.
        return null != info && info.isConnected();
    }

    /** Whether a download may start on its own: a network is connected and it is not metered. */
    public static boolean canDownload()
    {
        // A metered network, such as mobile data, keeps downloads from starting on their own.
        return isAvailable() && !manager().isActiveNetworkMetered();
    }

    private static ConnectivityManager manager()
    {
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
