// Stand-in for the uni-app host SDK (io.dcloud): the host activity. onCreate runs its create task
// (OnCreateTask), whose continueCreate creates the registered modules on one page instance;
// activity results go to every module.
package io.dcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import io.dcloud.application.DCloudApplication;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;
import io.dcloud.feature.uniapp.common.UniModule;
import java.util.LinkedHashMap;
import java.util.Map;

public class AppActivity extends Activity {
    final Activity that = this;
    String appId;
    String logTag;
    public final Map<String, UniModule> modules = new LinkedHashMap<>();
    private UniSDKInstance instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new OnCreateTask(this, savedInstanceState).run();
    }

    void handleIntent(Intent intent) {
        appId = intent.getStringExtra("appid");
    }

    void continueCreate(CreateCallback callback) {
        instance = new UniSDKInstance(this);
        for (Map.Entry<String, String> entry : DCloudApplication.modules.entrySet()) {
            try {
                UniModule module = (UniModule) Class.forName(entry.getValue()).getDeclaredConstructor().newInstance();
                module.mUniSDKInstance = instance;
                modules.put(entry.getKey(), module);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("module " + entry.getKey(), e);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (UniModule module : modules.values()) module.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        for (UniModule module : modules.values()) {
            if (module instanceof UniDestroyableModule) ((UniDestroyableModule) module).destroy();
        }
        instance.destroy();
        super.onDestroy();
    }
}
