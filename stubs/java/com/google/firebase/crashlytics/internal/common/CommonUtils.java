// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics): the build's mapping file id,
// from the string resource the Crashlytics build step adds; null when the app has none.
package com.google.firebase.crashlytics.internal.common;

import android.content.Context;

public class CommonUtils {
    public static String getMappingFileId(Context context) {
        if (context == null) return null;
        for (String name : new String[]{"com.google.firebase.crashlytics.mapping_file_id", "com.crashlytics.android.build_id"}) {
            int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
            if (id != 0) return context.getString(id);
        }
        return null;
    }
}
