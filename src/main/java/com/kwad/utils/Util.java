package com.kwad.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Util {
    /**
     * @return whether the active network is connected
     */
    @SuppressWarnings("deprecation")
    public static boolean hasInternetConnection() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
