package com.teltario.easytracker;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.util.Log;

import com.teltario.analytics.AnalyticsSettings;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;

/**
 * Static wrapper around the analytics tracker. Every tracking call does nothing unless the build
 * is debuggable, is of type userdebug, and is not running under monkey.
 */
public class AsusTracker {
    /**
     * The three build flags are read once, when the class loads, so later changes to these system
     * properties are not seen.
     */
    public static final boolean isMonkey = SystemProperties.getBoolean("debug.monkey", false);
    public static final boolean isDebug = SystemProperties.getInt("ro.debuggable", 0) == 1;
    private static final boolean isUserDebug = Build.TYPE.equals("userdebug");
    /**
     * Created on first use by getInstanceTracker and then reused for the life of the process.
     */
    private static Tracker sGaTracker = null;

    /**
     * Initializes the tracker with the given context.
     * 
     * @param context
     *            Context used for the analytics.
     */
    public static void init(Context context) {
        // The easy tracker gets its context, and analytics debug mode is switched on, only when
        // all the gates pass.
        if(!(isMonkey) && isDebug && isUserDebug) {
            EasyTracker.getInstance().setContext(context);
            if(!(isMonkey) && isDebug) {
                GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
                ga.setDebug(true);
            }
        }
    }

    /**
     * If tracking is enabled, the computing time for this activity will
     * start.
     * 
     * @param activity
     *            Activity used for the analytics.
     */
    public static void activityStart(Activity activity) {
        if(!(isMonkey) && isDebug && isUserDebug) {
            EasyTracker.getInstance().activityStart(activity);
        }
    }

    /**
     * If tracking is enabled, the computing time for this activity will
     * stop.
     * 
     * @param activity
     *            Activity used for the analytics.
     */
    public static void activityStop(Activity activity) {
        if(!(isMonkey) && isDebug && isUserDebug) {
            EasyTracker.getInstance().activityStop(activity);
        }
    }

    /**
     * If tracking is enabled, the data is sent for the given hitType.
     * 
     * @param context
     *            Context
     * @param hitType
     *            The type of the hit.
     * @param hitParameters
     *            This data are sent with the hit.
     */
    public static void send(Context context, String hitType,
            HashMap<String, String> hitParameters) {
        if(!(isMonkey) && isDebug && isUserDebug) {
            if(isDebug) {
                // Logs only the value stored under the hit type's key, not the whole map.
                // hitParameters must be non-null here.
                Log.d("AsusTracker.java", "send : " + hitParameters.get(hitType));
            }
            Tracker tracker = getInstanceTracker(context);
            tracker.send(hitType, hitParameters);
        }
    }

    /**
     * If tracking is enabled, a hit is sent for the given
     * category, action, label,value.
     * 
     * @param context
     *            Context
     * @param category
     *            The general category of the event
     * @param action
     *            The action occurred
     * @param label
     *            An optional description of the event
     * @param value
     *            An optional numerical value to quantify the event
     */
    public static void sendEvents(Context context, String category,
            String action, String label, Long value) {
        if(!(isMonkey) && isDebug && isUserDebug) {
            if(isDebug) {
                Log.d("AsusTracker.java", "sendEvents : ( " + category + ", " + action + " , " + label + ", " + value + ")"); 
            }
            Tracker tracker = getInstanceTracker(context);
            tracker.sendEvent(category, action, label, value);
        }
    }

    /**
     * Returns the cached tracker, creating it on the first call. Unlike send and sendEvents, this
     * call is not gated by the build flags.
     */
    public static Tracker getInstanceTracker(Context context) {
        if(sGaTracker == null) {
        	// init runs before the tracker is fetched so the easy tracker already has a context.
        	// When the gates fail, init does nothing.
        	AsusTracker.init(context);
            sGaTracker = GoogleAnalytics.getInstance(context).getTracker("UA-00000000-0");
            return sGaTracker;
        } else
            return sGaTracker;
    }

    /**
     * Reads the setting on every build type. Only the log line depends on the build flags.
     */
    public static boolean isAsusAnalyticsEnable(Context context) {
        if(!(isMonkey) && isDebug) {
            Log.d("AsusTracker.java", "isAsusAnalyticsEnable" + AnalyticsSettings.getEnableAsusAnalytics(context));
        }
        return AnalyticsSettings.getEnableAsusAnalytics(context);
    }
}
