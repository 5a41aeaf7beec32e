// Stand-in for PictureSelector (com.luck.picture.lib): its gallery screen needs Android libraries not had here;
// the gallery's image loader; with no gallery screen nothing is loaded through it.
package com.luck.picture.lib.engine;

public interface ImageEngine {
}
