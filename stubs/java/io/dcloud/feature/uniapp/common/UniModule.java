// Stand-in for the uni-app host SDK (io.dcloud): the base of a JS module.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;
import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    /** Set by the host when it creates the module. */
    public UniSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
