// Stand-in for PictureSelector (com.luck.picture.lib): its gallery screen needs Android libraries not had here;
// see PictureSelectionModel for what the stand-in selects.
package com.luck.picture.lib.basic;

import android.content.Context;

public final class PictureSelector {
    private final Context context;

    private PictureSelector(Context context) {
        this.context = context;
    }

    public static PictureSelector create(Context context) {
        return new PictureSelector(context);
    }

    public PictureSelectionModel openGallery(int mimeType) {
        return new PictureSelectionModel(context);
    }
}
