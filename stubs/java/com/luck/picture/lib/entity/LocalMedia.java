// Stand-in for PictureSelector (com.luck.picture.lib): its gallery screen needs Android libraries not had here;
// a selected picture: its file, and the cropped and compressed copies when made.
package com.luck.picture.lib.entity;

public class LocalMedia {
    private final String realPath;
    public String cutPath;
    public String compressPath;

    public LocalMedia(String realPath) {
        this.realPath = realPath;
    }

    public String getRealPath() {
        return realPath;
    }

    /** The compressed copy, else the cropped one, else the original. */
    public String getAvailablePath() {
        return compressPath != null ? compressPath : cutPath != null ? cutPath : realPath;
    }
}
