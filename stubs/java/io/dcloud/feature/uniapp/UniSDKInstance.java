// Stand-in for the uni-app host SDK (io.dcloud): the page instance a module runs in; global events go to the JS side.
package io.dcloud.feature.uniapp;

import android.content.Context;
import java.util.Map;

public class UniSDKInstance {
    /** The JS side of the stand-in host: whoever listens for global events (the start, a test). */
    public interface GlobalEventListener {
        void onGlobalEvent(String eventName, Map<String, Object> params);
    }

    public static GlobalEventListener jsSide;

    private final Context context;
    private boolean destroyed;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public boolean isDestroy() {
        return destroyed;
    }

    public void destroy() {
        destroyed = true;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        if (!destroyed && jsSide != null) jsSide.onGlobalEvent(eventName, params);
    }
}
