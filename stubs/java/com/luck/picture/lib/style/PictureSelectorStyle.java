// Stand-in for PictureSelector (com.luck.picture.lib): its gallery screen needs Android libraries not had here;
// the gallery's look; there is no gallery screen to style.
package com.luck.picture.lib.style;

public class PictureSelectorStyle {
}
