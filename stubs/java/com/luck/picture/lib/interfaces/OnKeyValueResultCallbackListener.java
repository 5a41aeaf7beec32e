// Stand-in for PictureSelector (com.luck.picture.lib): its gallery screen needs Android libraries not had here;
package com.luck.picture.lib.interfaces;

public interface OnKeyValueResultCallbackListener {
    /** The result for one source: its new path, or null when none was made. */
    void onCallback(String srcPath, String resultPath);
}
