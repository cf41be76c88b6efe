// Stand-in for the analytics SDK's Tracker, which no registry here serves: with no analytics
// service to dispatch to, each hit is logged, one line a hit, with its tracking id.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        Log.i("GoogleAnalytics", "hit " + trackingId + " " + hit);
    }
}
