/*
 * Tests picture selection, file upload, picture deletion and PictureUtil helpers under
 * Robolectric. picture() writes a blank bitmap of a given size as JPEG, and size() reads back the
 * stored width and height. Uploads go through ApiServer: the plug-in asks the pre-sign address for
 * a PUT address, and the server keeps the uploaded bytes by file_id for byte-for-byte comparison.
 * For deletion, Media is registered as the MediaStore provider, with its rows held in a companion
 * map that the test fills and clears.
 */
package com.star.sdk.uni

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import com.star.sdk.uni.bean.UploadFileResultBean
import com.star.sdk.uni.bean.UploadImageByPreSignRequestBean
import com.star.sdk.uni.bean.UploadResultInfoBean
import com.star.sdk.uni.tools.pics.DeletePictureHelp
import com.star.sdk.uni.tools.pics.PictureUtil
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PicturesAndUploadTest : HostHarness() {

    private fun picture(file: File, width: Int = 400, height: Int = 200): File {
        file.parentFile!!.mkdirs()
        // The bytes are always JPEG, even for a name ending in .png, so a file's suffix does not
        // tell its real format here.
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    /**
     * inJustDecodeBounds makes decodeFile read only the header into outWidth and outHeight,
     * without decoding pixels.
     */
    private fun size(path: String) = BitmapFactory.Options().apply { inJustDecodeBounds = true; BitmapFactory.decodeFile(path, this) }
        .let { it.outWidth to it.outHeight }

    /**
     * As a getter it reads the public Pictures directory each time it is used.
     */
    private val pictures get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)

    @Test
    fun pictureSelectorCropsAndCompressesTheNewestPictures() {
        picture(File(pictures, "a.jpg"))
        // Sets the modification order b newest (now plus 1 s), then a, then c oldest (time 0), so
        // with maxNum 2 the selection covers two of the three.
        picture(File(pictures, "b.png")).setLastModified(System.currentTimeMillis() + 1000)
        picture(File(pictures, "c.jpg")).setLastModified(0)
        call("starPictureSelector", """{"isCorp":true,"isCompress":true,"maxNum":2,"aspect_ratio":[1,1],"maxWidthAndHeight":100}""")
        val answer = await("callback")
        assertEquals(10000, answer["code"])
        val paths = answer["data"] as List<*>
        assertEquals(2, paths.size)
        // With crop to 1:1 and maxWidthAndHeight 100, each 400x200 source is expected to come out
        // 100x100.
        paths.forEach { assertEquals(100 to 100, size(it as String)) }
        assertTrue((paths[0] as String).substringAfterLast('/').matches(Regex("CMP_\\d+_\\d+\\.jpg")))
    }

    @Test
    fun pictureSelectorWithoutEditsAnswersTheOriginalsAndCancelsWhenNoneAreThere() {
        // With no pictures present, the selector answers -1.
        call("starPictureSelector", """{"maxNum":3}""")
        assertEquals(-1, await("callback")["code"])
        val file = picture(File(pictures, "only.jpg"))
        call("starPictureSelector", """{"maxNum":3}""")
        // Without crop or compress flags, the original file path is answered unchanged.
        assertEquals(listOf(file.absolutePath), await("callback")["data"])
    }

    @Test
    fun uploadFileSendsTheFileToThePreSignedAddress() {
        val file = picture(File(app.cacheDir, "up.png"))
        call("uploadFile", """{"category":2,"path":"${file.absolutePath}"}""")
        val answer = await("callback")
        // The whole answer is the failure message, so a wrong code shows what came back.
        assertEquals(answer.toString(), 10000, answer["code"])
        val info = answer["data"] as UploadResultInfoBean
        assertEquals(file.absolutePath, info.locPath)
        // The server accepts the PUT only if its Content-Type and size match the pre-sign request,
        // so equal bytes mean both matched.
        assertArrayEquals(file.readBytes(), server.files[info.file_id])
    }

    @Test
    fun uploadFileBatchAnswersOnceAllAreDoneCountingFailures() {
        val good = picture(File(app.cacheDir, "one.jpg"))
        val good2 = picture(File(app.cacheDir, "two.jpg"))
        call("uploadFile", """{"pathList":["${good.absolutePath}","${good2.absolutePath}","/nowhere.jpg"]}""")
        val answer = await("callback")
        // A batch containing one missing file answers code 1, with one result per path.
        assertEquals(1, answer["code"])
        val results = (answer["data"] as List<*>).map { it as UploadFileResultBean }
        assertEquals(3, results.size)
        // The missing path gets result code -1, while the two real files are each stored under
        // their file_id with code 10000.
        assertEquals(-1, results.single { it.uploadInfo!!.locPath == "/nowhere.jpg" }.code)
        assertEquals(2, results.count { it.code == 10000 && server.files.containsKey(it.uploadInfo!!.file_id) })
        call("uploadFile", """{"pathList":["${good.absolutePath}"]}""")
        // A batch where every file succeeds answers 10000.
        assertEquals(10000, await("callback")["code"])
    }

    @Test
    fun uploadFileRejectsMissingFilesAndEmptyLists() {
        call("uploadFile", """{"path":"/nowhere.jpg"}""")
        // Expects -1 for a missing single path, 0 for an empty pathList, and -4 for a direct
        // sdkApi.uploadFile(2, empty array).
        assertEquals(-1, await("callback")["code"])
        call("uploadFile", """{"pathList":[]}""")
        assertEquals(0, await("callback")["code"])
        StarSdkAppProxy.sdkApi.uploadFile(2, emptyArray<Any>())
        assertEquals(-4, await("callback")["code"])
    }

    @Test
    fun contentTypeComesFromTheFileSuffix() {
        // A .png suffix gives image/png. No suffix, or no file name at all, falls back to
        // image/jpeg.
        assertEquals("image/png", UploadImageByPreSignRequestBean(file_name = "a.png").init().content_type)
        assertEquals("image/jpeg", UploadImageByPreSignRequestBean(file_name = "noSuffix").init().content_type)
        assertEquals("image/jpeg", UploadImageByPreSignRequestBean().init().content_type)
    }

    /** The device's MediaStore: one image row per path given, deleted rows gone. */
    class Media : ContentProvider() {
        companion object {
            /**
             * Maps a file path to its row id. It is held in the companion, so the test and the
             * provider instance Robolectric creates share it.
             */
            val rows = mutableMapOf<String, Long>()
        }

        override fun onCreate() = true
        /**
         * Answers one _ID row when args[0] is a known path, otherwise an empty cursor. The
         * projection, selection and sort order are ignored.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, args: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.Media._ID)).apply { rows[args!![0]]?.let { addRow(arrayOf(it)) } }

        /**
         * Row id 13 throws SecurityException. Any other id removes the first entry holding that
         * value and reports 1 row deleted, or 0 if none holds it.
         */
        override fun delete(uri: Uri, s: String?, args: Array<String>?) = when {
            uri.lastPathSegment == "13" -> throw SecurityException("owned by another app")
            rows.values.remove(uri.lastPathSegment!!.toLong()) -> 1
            else -> 0
        }

        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun update(uri: Uri, values: ContentValues?, s: String?, args: Array<String>?) = 0
    }

    private fun deleteAnswer(path: String): Pair<Int, String?>? {
        var answer: Pair<Int, String?>? = null
        // answer is filled only if the callback runs before deletedPicture returns. Otherwise null
        // comes back, and the callers' !! would fail.
        DeletePictureHelp(controller.get()) { code, msg, _ -> answer = code to msg }.deletedPicture(path)
        return answer
    }

    @Test
    fun deletePictureCodes() {
        assertEquals(-3, deleteAnswer("")!!.first)
        // Without the image permission, -2 is expected and the app's details settings screen is
        // opened.
        assertEquals(-2, deleteAnswer("/x.jpg")!!.first)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        Robolectric.setupContentProvider(Media::class.java, MediaStore.AUTHORITY)
        Media.rows["/other.jpg"] = 13
        // Row 13 makes the provider throw SecurityException, which is expected to end as -2.
        assertEquals(-2, deleteAnswer("/other.jpg")!!.first)
        Media.rows.clear()
        val inStore = picture(File(pictures, "store.jpg"))
        Media.rows[inStore.absolutePath] = 7
        // A picture known to the store is expected to be deleted through the provider, leaving
        // rows empty.
        assertEquals(10000, deleteAnswer(inStore.absolutePath)!!.first)
        assertTrue(Media.rows.isEmpty())
        val loose = picture(File(app.cacheDir, "loose.jpg"))
        // A file the store does not know is deleted from disk directly. Deleting it a second time
        // answers -1.
        assertEquals(10000, deleteAnswer(loose.absolutePath)!!.first)
        assertFalse(loose.exists())
        assertEquals(-1, deleteAnswer(loose.absolutePath)!!.first)
    }

    @Test
    fun pictureUtilPathsBase64SizesAndCompression() {
        val file = picture(File(app.cacheDir, "p.jpg"))
        val uri = Uri.fromFile(file)
        assertEquals(file.absolutePath, PictureUtil.getImgPath(app, uri))
        assertArrayEquals(file.readBytes(), Base64.decode(PictureUtil.getImageStr(file.absolutePath), Base64.NO_WRAP))
        assertEquals(400 to 200, PictureUtil.getImgWidthAndHeight(app, uri))
        // Compressing at quality 50 keeps the 400x200 size.
        assertEquals(400 to 200, size(PictureUtil.compressAndSaveImage(app, uri, 50)!!))
        val out = File(app.cacheDir, "small.jpg")
        assertTrue(PictureUtil.compressImage(file.absolutePath, out.absolutePath, 100, 100))
        // A 400x200 picture fitted to 100x100 keeps its 2:1 ratio and comes out 100x50.
        assertEquals(100 to 50, size(out.absolutePath))
        assertTrue(PictureUtil.compressImage(file.absolutePath, File(app.cacheDir, "same.jpg").absolutePath, 400, 200))
        // When the target equals the source size, the output bytes are expected to be identical to
        // the input.
        assertArrayEquals(file.readBytes(), File(app.cacheDir, "same.jpg").readBytes())
        assertNull(PictureUtil.getImageStr("/nowhere.jpg"))
        val downloads = "com.android.providers.downloads.documents"
        // Registering a provider for this authority makes the built URI count as a document URI of
        // the downloads provider. An "msf:" id is then expected to give no path.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(DocumentsContract.PROVIDER_INTERFACE),
            ResolveInfo().apply { providerInfo = ProviderInfo().apply { authority = downloads } })
        assertNull(PictureUtil.getImgPath(app, DocumentsContract.buildDocumentUri(downloads, "msf:12")))
    }
}
