/*
 * Stateless helpers for Android picture and video files: they resolve a content or file Uri to a
 * filesystem path through MediaStore queries, read image bounds and video duration, Base64-encode
 * a file, and write shrunk JPEG copies. getImgPath picks a route by Uri kind and passes each
 * MediaStore lookup to getImagePath. compressAndSaveImage decodes a Uri and hands the bitmap to
 * compressImageQuality, which writes into the external cache directory. Each method opens and
 * closes its own streams, cursors or retriever, so calls share no state and need no order.
 */
package com.star.sdk.uni.tools.pics

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Base64
import com.star.sdk.uni.tools.WCommonUtil.wLogD
import com.star.sdk.uni.tools.WCommonUtil.wLogE
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

object PictureUtil {

    //图片转 Base64
    fun getImageStr(imgFile: String?): String? {

        // isEmpty is true for both null and "", so no file open is attempted for either.
        if (TextUtils.isEmpty(imgFile)) return null

        var data: ByteArray? = null
        try {
            // The buffer is sized from available() and filled by one read, and that buffer is what
            // gets encoded.
            FileInputStream(imgFile).use { `in` ->
                data = ByteArray(`in`.available()).also { `in`.read(it) }
            }
        } catch (e: IOException) {
            // The IOException is printed and swallowed, leaving data null so the method returns
            // null.
            e.printStackTrace()
        }
        // NO_WRAP keeps the whole encoding on one line with no line terminators. A file that could
        // not be read gives null.
        return data?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
    }


    /**
     * Returns null for a null argument and for any Uri kind not matched below, such as a document
     * from another provider. An unknown MIME type becomes "", which isVideo treats as an image.
     */
    fun getImgPath(context: Context?, uri: Uri?): String? {

        if (uri == null || context == null) return null
        val contentType = context.contentResolver?.getType(uri) ?: ""
        val isVideo = isVideo(contentType)


        var imgPath: String? = null
        // 判断 imgUri 路径是否为 document 类型
        if (DocumentsContract.isDocumentUri(context, uri)) {
            val docId: String = DocumentsContract.getDocumentId(uri)
            if ("com.android.providers.media.documents" == uri.authority) { // 获取图片uri中对应的 imageId
                // Media document ids have the form "type:id", so "image:42" splits into ["image",
                // "42"] and index 1 gives "42".
                val imageId: String = docId.split(":".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()[1]
                // 根据图片类型，设置不同的uri
                val selection = MediaStore.Images.Media._ID + "=" + imageId
                // The selection uses the Images _ID column name, which is "_id" in the video table
                // too, so the same filter works for both tables.
                if (isVideo) {
                    val videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    imgPath = getImagePath(context, videoUri, selection, true)
                } else {
                    val imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    imgPath = getImagePath(context, imageUri, selection, false)
                }
            } else if ("com.android.providers.downloads.documents" == uri.authority) { // 下载目录中的文件
                // The download document id is parsed as a Long; a non-numeric id leaves the result
                // null.
                val contentUri: Uri? = docId.toLongOrNull()?.let {
                    ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"),
                        it
                    )
                }
                // Download entries are queried without a selection, and the MIME check only
                // decides the projection.
                imgPath = contentUri?.let { getImagePath(context, it, null, isVideo) }
            }
        } else if (uri.scheme.equals("content", ignoreCase = true)) { // 如果是 content 类型的 Uri
            // Any other content Uri is queried directly, and the first row's data column is taken
            // as the path.
            imgPath = getImagePath(context, uri, null, isVideo)
        } else if (uri.scheme.equals("file", ignoreCase = true)) { // 如果是 file 类型的 Uri,直接获取图片对应的路径
            imgPath = uri.path
        }
        return imgPath

    }


    /**
     * Queries the Uri and reads the data column of the first row. The result is null when the
     * resolver returns no cursor or the cursor is empty. A null projection returns all columns for
     * images.
     */
    private fun getImagePath(context: Context, uri: Uri, selection: String? = null, isVideo: Boolean): String? {
        var path: String? = null
        val projection = if (isVideo) arrayOf(MediaStore.Video.Media.DATA) else null
        context.contentResolver?.query(uri, projection, selection, null, null)?.let { cursor ->
            if (cursor.moveToFirst()) {
                // Images.Media.DATA and Video.Media.DATA are both the "_data" column, so this
                // lookup matches either projection.
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))
                wLogD("获取图片或者视频的真实路径：$path", null)
            }
            // The cursor is closed explicitly because it is not wrapped in use.
            cursor.close()
        }
        return path
    }

    /**
     * Like getImagePath, but it always projects the data column and closes the cursor through use.
     * getColumnIndexOrThrow throws if the provider lacks the column.
     */
    fun getRealVideoPathFromURI(context: Context?, uri: Uri): String? {
        var path: String? = null
        val projection = arrayOf(MediaStore.Video.Media.DATA)
        context?.contentResolver?.query(uri, projection, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val column = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                path = cursor.getString(column)
            }
        }
        return path
    }

    // 检查 MIME 类型是否为视频
    fun isVideo(mimeType: String?): Boolean {
        // A null type gives false, "video/mp4" gives true and "image/png" gives false.
        return mimeType?.startsWith("video/") ?: false
    }


    @Throws(FileNotFoundException::class)
    fun getImgWidthAndHeight(context: Context?, uri: Uri?): Pair<Int, Int> {
        // A null Uri reports 0 to 0 without touching the resolver.
        if (uri == null) return 0 to 0
        val options = BitmapFactory.Options()
        // With inJustDecodeBounds set, decodeStream allocates no pixels and returns null, but it
        // fills outWidth and outHeight.
        options.inJustDecodeBounds = true

        context?.contentResolver?.openInputStream(uri)?.use { inputStream ->
            BitmapFactory.decodeStream(inputStream, null, options)
        }
        return options.outWidth to options.outHeight
    }


    /**
     * 压缩指定的图片
     *
     * @param context 当前上下文
     * @param uri     待压缩的图片 Uri
     * @param quality 压缩质量 “0-100”
     * @return String 压缩后的图片地址
     */
    @Throws(IOException::class)
    fun compressAndSaveImage(context: Context?, uri: Uri?, quality: Int = 20): String? {
        var inputStream: InputStream? = null
        var outputPath: String? = null
        try {
            // This return sits inside the try, so the finally block still runs, with a null
            // stream.
            if (context == null || uri == null) return null
            inputStream = context.contentResolver.openInputStream(uri)
            // An undecodable stream gives a null bitmap. compressImageQuality then returns false
            // and the method returns null.
            val bitmap = BitmapFactory.decodeStream(inputStream)
            val outputFile = File(context.externalCacheDir?.absolutePath + File.separator + "IMG_" + System.currentTimeMillis() + "_COMPRESS" + ".jpeg")
            val isCompress = compressImageQuality(bitmap, quality, outputFile)
            wLogD("图片压缩是否成功：$isCompress>>>$outputFile", null)
            // The path is returned only when the write reported success. Otherwise outputPath
            // stays null.
            if (isCompress) outputPath = outputFile.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            wLogD("图片压缩失败：$e", null)
        } finally {
            inputStream?.close()
        }
        return outputPath
    }


    @Throws(IOException::class)
    private fun compressImageQuality(bitmap: Bitmap?, sizeQuality: Int, outputFile: File): Boolean {
        if (bitmap == null) return false
        // Opening the stream creates or truncates the output file before any pixels are written.
        val fos: FileOutputStream = FileOutputStream(outputFile)
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, sizeQuality, fos)
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        } finally {
            fos.close() // 关闭输出流以确保保存完成
        }
        return true

    }

    // 获取真实的文件路径
    fun getRealPathFromURI(context: Context?, contentUri: Uri): String? {
        // Returns null when context is null, the query gives no cursor, or no row exists. use
        // closes the cursor in every case.
        return context?.contentResolver?.query(contentUri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use { cursor ->
            val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            if (cursor.moveToFirst()) cursor.getString(columnIndex) else null
        }
    }

    // 获取视频时长
    fun getVideoDuration(videoPath: String?): Long {
        // The retriever is released in finally, so a failing setDataSource still frees it before
        // the exception propagates.
        val retriever = MediaMetadataRetriever()
        val time = try {
            retriever.setDataSource(videoPath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        } finally {
            retriever.release()
        }
        // METADATA_KEY_DURATION is a millisecond count as text, so "12345" becomes 12345L. Missing
        // metadata gives 0.
        return time?.toLong() ?: 0
    }


    /**
     * 图片按照比例大小压缩方法
     *
     * @param inputPath  原图片地址
     * @param outputPath 输出图片地址
     * @param maxWidth 最大宽度 超出时自动平均压缩
     * @param maxHeight 最大高度 超出时自动平均压缩
     * @return 是否处理成功
     */
    fun compressImage(inputPath: String, outputPath: String, maxWidth: Int, maxHeight: Int): Boolean {
        // Any exception, whether from a missing file, a failed decode or a failed write, is logged
        // with its stack trace and turns into false.
        return try {

            // 解析信息配置
            val newOpts = BitmapFactory.Options()
            // 读取边寬信息
            newOpts.inJustDecodeBounds = true
            BitmapFactory.decodeFile(inputPath, newOpts)

            // 原始图片大小
            val srcWidth = newOpts.outWidth
            val srcHeight = newOpts.outHeight
            wLogD("图片比例缩放-原始宽高：（$srcWidth/$srcHeight）\\最大宽高：（$maxWidth \\ $maxHeight）",null)

            // When both sides fit, the picture is copied unchanged to outputPath (nothing to do when
            // they are the same file).
            if (srcWidth <= maxWidth && srcHeight <= maxHeight) {// 无需压缩
                if (File(inputPath) != File(outputPath)) File(inputPath).copyTo(File(outputPath), true)
            } else { // 压缩
                // 压缩比例
                val scale = if (srcWidth <= maxWidth && srcHeight <= maxHeight) { // 无需压缩
                    1
                } else { // 定比例压缩
                    // Example: a 4000x3000 source with max 1080x1080 gives scaleW = ceil(3.70) = 4
                    // and scaleH = ceil(2.78) = 3. The larger ratio, 4, is used so that both sides
                    // fit.
                    val scaleW = kotlin.math.ceil(srcWidth.toDouble() / maxWidth).toInt()
                    val scaleH = kotlin.math.ceil(srcHeight.toDouble() / maxHeight).toInt()
                    if (scaleW <= scaleH) {
                        scaleH
                    } else {
                        scaleW
                    }
                }

                // 实际压缩宽高
                val desWidth = srcWidth / scale
                // Integer division rounds down, so the example gives 1000x750. Both sides are
                // within the limits.
                val desHeight = srcHeight / scale


                // Bounds-only mode must be switched off, or decodeFile would again return no
                // bitmap.
                newOpts.inJustDecodeBounds = false
                wLogD("图片比例缩放：" + scale,null)
                // 按采样比例解码，避免内存溢出
                newOpts.inSampleSize = scale
                // A decoder may round inSampleSize down to a power of two (a scale of 3 decoding at
                // half size), so the bitmap is then scaled to desWidth x desHeight.
                val bitmap = BitmapFactory.decodeFile(inputPath, newOpts)

                // 重写写回文件
                FileOutputStream(File(outputPath)).use { out ->
                    // Quality 100 leaves the scaling as the only size reduction.
                    Bitmap.createScaledBitmap(bitmap, desWidth.coerceAtLeast(1), desHeight.coerceAtLeast(1), true).compress(Bitmap.CompressFormat.JPEG, 100, out)
                }
            }
            // True covers both the unchanged copy and the scaled rewrite.
            true
        } catch (ex: Exception) {
            wLogE("图片比例缩放-异常：" + ex.stackTraceToString(),null,true)
            false
        }
    }


}
