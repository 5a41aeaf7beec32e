// Stand-in for the uni-app host SDK (io.dcloud): the hook a plug-in registers; the host calls it when the app starts.
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
