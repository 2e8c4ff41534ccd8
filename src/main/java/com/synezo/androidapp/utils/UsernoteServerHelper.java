/*
 * Builds the base server URL with a trailing slash. It uses the URL saved in preferences when the
 * custom-server setting is on, and the built-in constant otherwise.
 */
package com.synezo.androidapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.synezo.androidapp.R;

public class UsernoteServerHelper {

    private static String getCustomServerURL(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // If the custom flag is on but no URL was ever saved, the built-in URL is returned
        // instead.
        return prefs.getString(context.getString(R.string.key_url_server), JIM_SERVER_URL);
    }

    private static boolean isCustomServer(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.key_check_custom_server), false);
    }

    public static String getUsernoteURL(Context context) {
        // The slash is appended in both branches, so callers can concatenate relative paths
        // directly.
        return isCustomServer(context) ? getCustomServerURL(context) +"/" : JIM_SERVER_URL + "/";
    }

    private static final String JIM_SERVER_URL = "https://www.prototype-server.example/usernote";

}
