/*
 * Application subclass that builds one analytics Tracker from the global tracker XML on first
 * request and returns that same instance to every later caller.
 */
package com.synezo.androidapp;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class JIMApplication extends Application {
	Tracker tracker = null;
	
	public synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }
}
