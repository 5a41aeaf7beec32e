// Stand-in for PictureSelector (com.luck.picture.lib): its gallery screen needs Android libraries not had here;
package com.luck.picture.lib.config;

public final class SelectMimeType {
    public static int ofImage() {
        return 1;
    }
}
