// Stand-in for the uni-app host SDK (io.dcloud): the host's file paths.
package io.dcloud.common.adapter.util;

import android.content.Context;

public class DeviceInfo {
    public static String sBaseFsRootPath;

    public static void initPath(Context context) {
        sBaseFsRootPath = context.getFilesDir().getAbsolutePath() + "/";
    }
}
