/*
 * Answers connectivity questions for download decisions: whether the active network is a connected
 * Wi-Fi link, whether it is Wi-Fi or mobile, and whether the settings allow mobile downloads. Both
 * public availability checks go through one private test that differs only in whether a mobile
 * connection counts.
 */
package com.synezo.androidapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.synezo.androidapp.R;

public class NetworkAccessibilityManager {

    /**
     * Threshold in bytes: 5 * 1024 * 1024 = 5,242,880.
     */
    public static final int SIZE_3G_DOWNLOAD_CONFIRMATION = 5 * 1024 * 1024; // 5Mb of prototype

    private static boolean isNetworkAvailable(Context mContext, boolean checkMobile) {
        ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // With no active network the result is false, and other connected types, such as Ethernet,
        // are also rejected.
        return (networkInfo != null && networkInfo.isConnected() &&
                (networkInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                        (checkMobile && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)));

    }

    public static boolean isNetworkAvailable(Context mContext) {
        return isNetworkAvailable(mContext, true);
    }

    public static boolean isWiFiAvailable(Context mContext) {
        return isNetworkAvailable(mContext, false);
    }

    public static boolean isMobileDownloadAllowed(Context mContext) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to false, so mobile downloads stay allowed until the restrict-to-Wi-Fi setting
        // is switched on.
        boolean limit3Gdownloads = sp.getBoolean(mContext.getString(R.string.key_check_restrict_wifi), false);
        return !limit3Gdownloads;
    }

}
