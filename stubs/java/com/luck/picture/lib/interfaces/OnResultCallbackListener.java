// Stand-in for PictureSelector (com.luck.picture.lib): its gallery screen needs Android libraries not had here;
package com.luck.picture.lib.interfaces;

import java.util.ArrayList;

public interface OnResultCallbackListener<T> {
    void onResult(ArrayList<T> result);

    void onCancel();
}
