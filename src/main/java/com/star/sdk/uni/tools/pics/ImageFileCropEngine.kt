/*
 * Does one crop in onStartCrop: it decodes the source, works out the largest centred area of the
 * ratio, takes that area, scales it down if needed, and compresses it to the destination as JPEG.
 */
package com.star.sdk.uni.tools.pics

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.luck.picture.lib.engine.CropFileEngine
import com.luck.picture.lib.style.PictureSelectorStyle
import com.star.sdk.uni.tools.WCommonUtil.wLogD

/**
 * Crops the picture to the largest centred area of config.aspect_ratio (x to y, 1:1 when unset),
 * scales it down so neither side passes config.maxWidthAndHeight (when set), and writes it to the
 * destination as JPEG.
 */
class ImageFileCropEngine(
    private val context: Context,
    private val config: StarPictureSelectorConfig,
    style: PictureSelectorStyle
) : CropFileEngine {

    /**
     * Runs in one pass, so the source bitmap and the crop are in memory together.
     */
    override fun onStartCrop(srcUri: Uri, destinationUri: Uri) {
        // When the source cannot be opened or decoded, it returns without writing anything.
        val source = context.contentResolver.openInputStream(srcUri)?.use { BitmapFactory.decodeStream(it) } ?: return
        // A ratio without exactly two positive numbers falls back to 1:1.
        val ratio = config.aspect_ratio?.takeIf { it.size == 2 && it[0] > 0 && it[1] > 0 } ?: arrayOf(1, 1)
        var width = source.width
        // The full width is tried first. For example, 4000x3000 at 16:9 gives a height of 2250,
        // which fits.
        var height = width * ratio[1] / ratio[0]
        // At 1:1 the height would be 4000, more than 3000, so the height becomes 3000 and the
        // width 3000. Integer division rounds down.
        if (height > source.height) {
            height = source.height
            width = height * ratio[0] / ratio[1]
        }
        // The offsets centre the area: for 3000x3000 in 4000x3000 they are (500, 0).
        var cropped = Bitmap.createBitmap(source, (source.width - width) / 2, (source.height - height) / 2, width, height)
        val max = config.maxWidthAndHeight ?: 0
        // For example, a maximum of 1080 on 3000x3000 gives a scale of 0.36 and a 1080x1080 image.
        if (max > 0 && maxOf(width, height) > max) {
            val scale = max.toFloat() / maxOf(width, height)
            // maxOf(1, …) keeps each side at least one pixel for very thin crops.
            cropped = Bitmap.createScaledBitmap(cropped, maxOf(1, (width * scale).toInt()), maxOf(1, (height * scale).toInt()), true)
        }
        // When the destination cannot be opened, nothing is written, but the log line still runs.
        context.contentResolver.openOutputStream(destinationUri)?.use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        "裁剪图片 ${srcUri} -> ${destinationUri} (${cropped.width}x${cropped.height})".wLogD()
    }
}
