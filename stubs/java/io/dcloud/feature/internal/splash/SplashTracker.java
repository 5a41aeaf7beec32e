// Stand-in for the uni-app host SDK (io.dcloud): marks start-up steps in the log.
package io.dcloud.feature.internal.splash;

import android.os.SystemClock;
import io.dcloud.common.adapter.util.Logger;

public class SplashTracker {
    public static void mark(String step) {
        Logger.d("SplashTracker", step + " at " + SystemClock.uptimeMillis());
    }
}
