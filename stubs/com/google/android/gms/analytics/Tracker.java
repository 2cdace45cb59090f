/*
 * Stand-in for the analytics library's tracker. The analytics service is not to be had here:
 * each hit it is sent is written to the Android log (tag "Analytics") with its fields instead of
 * the network.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

    private String screenName;
    private boolean advertisingIdCollection;

    /** Sets the screen name that later hits carry. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        this.advertisingIdCollection = enabled;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> fields = new LinkedHashMap<>(hit);
        if (screenName != null) {
            fields.put("&cd", screenName);
        }
        Log.i("Analytics", "hit " + fields + (advertisingIdCollection ? " (advertising id collection on)" : ""));
    }
}
