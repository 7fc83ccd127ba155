/*
 * Stand-in for the analytics SDK's Tracker, which no Maven registry serves: it sends nothing.
 */
package com.google.analytics.tracking.android;

import java.util.Map;

public class Tracker {
    public void send(String hitType, Map<String, String> params) {
    }

    public void sendEvent(String category, String action, String label, Long value) {
    }
}
