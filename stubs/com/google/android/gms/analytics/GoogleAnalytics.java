package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics from Google Play services, which can't be had here: hands out
 * Trackers that keep their hits on the device.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The configuration resource is not read: no hit leaves the device. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
