package com.elratec.berbezakastathomasarya;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for callers that hold no Context. AudioCacheService hands it the application
 * context when it is created.
 */
final class NetworkUtils
{
    private static Context context;

    private NetworkUtils() {}

    static void init(Context anyContext)
    {
        context = anyContext.getApplicationContext();
    }

    static boolean isWiFiConnected()
    {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected();
    }
}
