/*
 * Plugs Luban image compression into the picture selector's CompressFileEngine. Each source Uri is
 * compressed with quality and size limits from StarPictureSelectorConfig and written under a
 * generated "CMP_" name. Each result, or null on error, is handed back to the selector's callback
 * keyed by the source.
 */
package com.star.sdk.uni.tools.pics

import android.content.Context
import android.net.Uri

import com.luck.picture.lib.engine.CompressFileEngine
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener
import com.luck.picture.lib.utils.DateUtils
import com.star.sdk.uni.tools.WCommonUtil.wLogD

import java.io.File

import top.zibin.luban.Luban
import top.zibin.luban.OnNewCompressListener

class ImageFileCompressEngine(
        private val config: StarPictureSelectorConfig
) : CompressFileEngine {
    override fun onStartCompress(
            context: Context,
            source: ArrayList<Uri>,
            call: OnKeyValueResultCallbackListener?
    ) {
        "压缩图片 onStartCompress${source}".wLogD()
        // Files under 50 KB are skipped by Luban. Quality defaults to 60 when the config leaves it
        // null.
        Luban.with(context).load(source)
                .ignoreBy(50)
                .setCompressQuality(config.compressQuality ?: 60)
                .setMaxWidthAndHeight(config.maxWidthAndHeight ?: -1)
                .setRenameListener { filePath ->
                    val indexOf = filePath.lastIndexOf(".")
                    // Keeps the source extension: "a/photo.png" yields ".png", while a path with
                    // no dot falls back to ".jpg".
                    val postfix = if (indexOf != -1) filePath.substring(indexOf) else ".jpg"
                    DateUtils.getCreateFileName("CMP_") + postfix
                }
                .setCompressListener(object : OnNewCompressListener {
                    override fun onStart() {
                        "压缩图片 onStart".wLogD()
                    }

                    override fun onSuccess(source: String, compressFile: File) {
                        "压缩图片 onSuccess>>source:${source}>>>>compressFile:${compressFile}".wLogD()
                        // The selector receives the source key mapped to the absolute path of the
                        // compressed file.
                        call?.onCallback(source, compressFile.absolutePath)
                    }

                    override fun onError(source: String, e: Throwable) {
                        "压缩图片 onError>>source:${source}>>>>e:${e}".wLogD()
                        // A null result tells the selector this source has no compressed copy.
                        call?.onCallback(source, null)
                    }
                }).launch()
    }

}
