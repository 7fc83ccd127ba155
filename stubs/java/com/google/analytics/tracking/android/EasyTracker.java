/*
 * Stand-in for the analytics SDK's EasyTracker, which no Maven registry serves. It only keeps the
 * context it is given and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
    private static final EasyTracker sInstance = new EasyTracker();
    private Context mContext;

    public static EasyTracker getInstance() {
        return sInstance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
