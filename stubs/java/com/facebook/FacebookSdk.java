// Stand-in for the Facebook SDK (com.facebook): no Facebook sign-in service here;
// the SDK's switches, kept and logged.
package com.facebook;

import android.content.Context;
import android.util.Log;
import java.util.EnumSet;

/**
 * Initializing here only sets a flag and logs the switches; sdkInitialize ignores the context the
 * real SDK initializes with.
 */
public final class FacebookSdk {
    private static final EnumSet<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);
    private static boolean autoInit;
    private static boolean autoLogAppEvents;
    private static boolean initialized;

    public static void setAutoInitEnabled(boolean enabled) {
        autoInit = enabled;
    }

    public static void fullyInitialize() {
        initialized = true;
        Log.d("FacebookSdk", "initialized, autoInit=" + autoInit + " autoLogAppEvents=" + autoLogAppEvents + " logging=" + loggingBehaviors);
    }

    public static void sdkInitialize(Context applicationContext) {
        fullyInitialize();
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEvents = enabled;
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        loggingBehaviors.add(behavior);
    }
}
