// Stand-in for the uni-app host SDK (io.dcloud): the app. At start it reads the plug-ins' registration
// (assets/dcloud_uniplugins.json), creates each hook class by name and calls its onCreate.
package io.dcloud.application;

import android.app.Application;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import io.dcloud.feature.uniapp.UniAppHookProxy;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class DCloudApplication extends Application {
    /** Registered module classes by module name. */
    public static final Map<String, String> modules = new LinkedHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        modules.clear();
        try (InputStream in = getAssets().open("dcloud_uniplugins.json")) {
            JSONArray plugins = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("nativePlugins");
            for (int i = 0; i < plugins.size(); i++) {
                JSONObject plugin = plugins.getJSONObject(i);
                String hooks = plugin.getString("hooksClass");
                if (hooks != null) {
                    ((UniAppHookProxy) Class.forName(hooks).getDeclaredConstructor().newInstance()).onCreate(this);
                }
                JSONArray list = plugin.getJSONArray("plugins");
                for (int j = 0; list != null && j < list.size(); j++) {
                    JSONObject module = list.getJSONObject(j);
                    // Only entries of type module are recorded here; entries of type component,
                    // which the uni-app host registers as native UI components, are skipped in
                    // this stub.
                    if ("module".equals(module.getString("type"))) modules.put(module.getString("name"), module.getString("class"));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("plug-in registration", e);
        }
    }
}
