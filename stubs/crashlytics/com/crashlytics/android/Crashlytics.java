/*
 * STAND-IN for the Crashlytics crash-reporting kit, which no package registry serves. It holds
 * only the members the app calls; nothing is reported anywhere: log lines go to logcat and the
 * keys, user name and email are dropped.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void setString(String key, String value) {
    }

    public static void setUserName(String name) {
    }

    public static void setUserEmail(String email) {
    }
}
