package com.teltario.analytics;

import android.content.Context;
import android.provider.Settings;

/**
 * The user's analytics opt-in, kept as a system setting. It is off unless set.
 */
public class AnalyticsSettings {
    public static final String ENABLE_ASUS_ANALYTICS = "asus_analytics";

    public static boolean getEnableAsusAnalytics(Context context) {
        return Settings.System.getInt(context.getContentResolver(), ENABLE_ASUS_ANALYTICS, 0) == 1;
    }
}
