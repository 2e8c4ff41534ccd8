package com.synezo.androidapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.synezo.androidapp.preferences.ObscuredSharedPreferences;

public class UserCredentialsHelper {

    public static final String KEY_PREF_EMAIL = "key_preference_email";
    public static final String KEY_PREF_PASSWORD = "key_preference_password";
    public static final String KEY_PREF_LOGGED = "key_preference_logged";

    private static SharedPreferences getPreferences(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return new ObscuredSharedPreferences(context, sp);
    }

    //store the user credentials on the device through the obscured preferences
    public static void storeCredentials(Context mContext, String email, String password) {

        SharedPreferences prefs = getPreferences(mContext);

        // Three separate commits; a failure partway can leave the logged flag set without email or
        // password.
        prefs.edit().putString(KEY_PREF_LOGGED, "true").commit();
        prefs.edit().putString(KEY_PREF_EMAIL, email).commit();
        prefs.edit().putString(KEY_PREF_PASSWORD, password).commit();

    }

    //check if the user is logged on the device
    public static boolean isUserLogged(Context mContext){

        SharedPreferences prefs = getPreferences(mContext);
        // Only the key's presence counts, not whether its value is "true".
        return prefs.contains(KEY_PREF_LOGGED);

    }

    //get the stored email on the device
    public static String getStoredEmail(Context mContext) {

        SharedPreferences prefs = getPreferences(mContext);
        try {
            return prefs.getString(KEY_PREF_EMAIL, "");
        } catch(RuntimeException e) {
            SharedPreferences sp = ((ObscuredSharedPreferences) prefs).getDelegate();
            throw new RuntimeException("Exception trying to obtain stored mail: "+sp.getString(KEY_PREF_EMAIL, ""), e);
        }

    }

    //get the stored password on the device
    public static String getStoredPassword(Context mContext) {

        SharedPreferences prefs = getPreferences(mContext);
        // Returns an empty string when no password was stored.
        return prefs.getString(KEY_PREF_PASSWORD, "");

    }

    //mark the user as logged out by removing the logged key; email and password stay stored
    public static void clearUserLogged(Context mContext) {

        SharedPreferences prefs = getPreferences(mContext);

        // Without this key isUserLogged reports false, even though credentials remain.
        prefs.edit().remove(KEY_PREF_LOGGED).commit();

    }
}
