package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Analytics tracker: logs each hit and keeps it in memory instead of
 * sending it to Google.
 */
public class Tracker {
    private final List<Map<String, String>> hits = new ArrayList<>();

    public void send(Map<String, String> params) {
        Log.i("Tracker", params.toString());
        hits.add(new HashMap<>(params));
    }

    public List<Map<String, String>> getHits() {
        return hits;
    }
}
