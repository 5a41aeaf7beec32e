// Stand-in for the uni-app host SDK (io.dcloud): the host's statistics events, logged here.
package io.dcloud;

import android.content.Context;
import io.dcloud.common.adapter.util.Logger;
import java.util.Map;

public class EventReporter {
    public static void report(Context context, String appId, String event, Map<String, Object> params) {
        Logger.d("EventReporter", event + " appid=" + appId + " " + params);
    }
}
