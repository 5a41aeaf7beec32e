// Stand-in for the uni-app host SDK (io.dcloud): the host's image loaders; this host shows no pages, so there is nothing to set up.
package io.dcloud.common.util;

import android.content.Context;
import io.dcloud.common.adapter.util.Logger;

public class ImageLoaderUtil {
    public static void initImageLoader(Context context) {
        Logger.d("ImageLoaderUtil", "initImageLoader");
    }

    public static void initImageLoaderL(Context context) {
        Logger.d("ImageLoaderUtil", "initImageLoaderL");
    }
}
