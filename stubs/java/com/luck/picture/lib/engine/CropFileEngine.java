// Stand-in for PictureSelector (com.luck.picture.lib): its gallery screen needs Android libraries not had here;
// the crop engine writes the cropped picture to the destination before it returns.
package com.luck.picture.lib.engine;

import android.net.Uri;

public interface CropFileEngine {
    void onStartCrop(Uri srcUri, Uri destinationUri);
}
