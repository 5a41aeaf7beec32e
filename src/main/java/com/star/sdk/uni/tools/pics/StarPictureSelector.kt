/*
 * Opens the PictureSelector gallery for images only, configured from a StarPictureSelectorConfig.
 * Compression and crop engines are attached only when the config asks for them, and maxNum sets
 * both the selection limit and single or multiple mode. One lazily built PictureSelectorStyle is
 * shared by the gallery and the crop engine. Results go to the given listener.
 */
package com.star.sdk.uni.tools.pics

import android.content.Context
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.config.SelectModeConfig
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.luck.picture.lib.style.PictureSelectorStyle

object StarPictureSelector {

    //图片，视频选择 style
    private val selectorStyle: PictureSelectorStyle by lazy { PictureSelectorStyle() }

    fun openPhoto(
        context: Context,
        config: StarPictureSelectorConfig,
        onResultCallbackListener: OnResultCallbackListener<LocalMedia>?
    ) {
        // A maxNum of exactly 1 gives single selection and any other value gives multiple. Videos
        // cannot be mixed in, since the gallery opens on images and isWithSelectVideoImage is
        // false.
        PictureSelector.create(context)
            .openGallery(SelectMimeType.ofImage())
            .setSelectorUIStyle(selectorStyle)
            .setImageEngine(GlideEngine.createGlideEngine())
            .setCompressEngine(if (config.isCompress) ImageFileCompressEngine(config) else null)
            .setMaxSelectNum(1)
            .setMinSelectNum(0)
            .setMaxSelectNum(config.maxNum)
            .setMaxVideoSelectNum(config.maxNum)
            .setMinVideoSelectNum(0)
            .isDisplayCamera(config.isDisplayCamera)
            .isWithSelectVideoImage(false)
            .setCropEngine(if (config.isCorp) ImageFileCropEngine(context, config, selectorStyle) else null)
            .setSelectMaxFileSize(1024L * 20)
            .setSelectionMode(if (config.maxNum == 1) SelectModeConfig.SINGLE else SelectModeConfig.MULTIPLE)
            .forResult(onResultCallbackListener)
    }
}
