/*
 * Deletes an image file by path and reports each outcome through callBack as a code, a message and
 * the path. A Uri is first resolved to a path. The path then goes through a storage permission
 * request, a MediaStore lookup on the DATA column and a ContentResolver delete, with a plain File
 * delete when MediaStore has no matching row. On Android 10 and later a
 * RecoverableSecurityException opens the system consent screen. The host activity must forward
 * that result to onActivityResult, which then runs the whole flow again for the saved path.
 */
package com.star.sdk.uni.tools.pics

import android.Manifest
import android.app.Activity
import android.app.Activity.RESULT_OK
import android.app.RecoverableSecurityException
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.TextUtils

import com.qw.soul.permission.SoulPermission
import com.qw.soul.permission.bean.Permission
import com.qw.soul.permission.bean.Permissions
import com.qw.soul.permission.callbcak.CheckRequestPermissionsListener
import com.star.sdk.uni.tools.WCommonUtil.wLogD

import java.io.File

class DeletePictureHelp(
        private val activity: Activity,
        private val callBack: (code: Int, msg: String?, path: String?) -> Unit
) {

    /**
     * Remembers the last requested path so the consent result can retry it and report it.
     */
    private var deleteImgPath: String? = null
    private val deletePictureRequestCode = 20230

    /**
     * Only reacts to deletePictureRequestCode. On RESULT_OK it restarts deletion from the
     * permission check. Otherwise it passes the raw resultCode back as the failure code.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(requestCode == deletePictureRequestCode){
            if(resultCode == RESULT_OK){
                deletedPicture(deleteImgPath)
            }else{
                callBack.invoke(resultCode, "申请图片删除权限失败", deleteImgPath)
            }
        }
    }

    /**
     * 删除图片Uri，不区分文件类型。
     */
    fun deletedPicture(uri: Uri) {
        deletedPicture(PictureUtil.getImgPath(activity, uri))
    }

    /**
     * 删除图片Path，不区分文件类型。
     */
    fun deletedPicture(imgPath: String?) {
        // Stored before validation, so even an empty path is what a later consent result would
        // retry.
        deleteImgPath = imgPath

        if (TextUtils.isEmpty(imgPath)) {
            callBack.invoke(-3, "图片地址不能为空", imgPath)
            return
        }

        // Below Android 13 the legacy read and write storage permissions are requested; from
        // Android 13 on, only READ_MEDIA_IMAGES is requested.
        val wPermissions = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Permissions.build(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        } else {
            Permissions.build(
                    Manifest.permission.READ_MEDIA_IMAGES
            )
        }

        SoulPermission.getInstance().checkAndRequestPermissions(wPermissions, object : CheckRequestPermissionsListener {
            override fun onAllPermissionOk(allPermissions: Array<out Permission>?) {
                // imgPath is non-empty here because the empty case has already returned.
                deleteFileUri(imgPath!!)
            }

            override fun onPermissionDenied(refusedPermissions: Array<out Permission>?) {
                "权限被拒绝".wLogD()
                callBack.invoke(-2, "权限被拒绝", imgPath)
                // After reporting the denial, the user is sent to the app's settings screen.
                SoulPermission.getInstance().goApplicationSettings()
            }

        })
    }

    /**
     * 文件操作执行
     */
    fun deleteFileUri(imgPath: String) {
        val projection = arrayOf(MediaStore.Images.Media._ID)
        val selection = MediaStore.Images.Media.DATA + "=?"
        val selectionArgs = arrayOf(imgPath)
        // Finds the MediaStore row whose stored file path equals imgPath exactly. Only the _ID
        // column is read.
        val cursor = MediaStore.Images.Media.query(
                activity.contentResolver,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null
        )
        try {
            if (cursor.moveToFirst()) {
                // 获取要删除的图像ID
                val id = cursor.getLong(0)

                // 创建ContentUri
                val contentUri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        id
                )

                // 删除图像
                val deletedRows = activity.contentResolver.delete(contentUri, null, null)

                // Code 10000 means success; -1 covers zero rows deleted, a failed File delete and
                // a missing file.
                if (deletedRows > 0) {
                    callBack.invoke(10000, "", imgPath)
                } else {
                    callBack.invoke(-1, "删除失败！", imgPath)
                }

            } else {
                // Covers files that MediaStore does not index, by deleting them directly from the
                // file system.
                if (File(imgPath).exists()) {
                    val isDelete = File(imgPath).delete()
                    if (isDelete) {
                        callBack.invoke(10000, "", imgPath)
                    } else {
                        callBack.invoke(-1, "删除失败！", imgPath)
                    }
                } else {
                    callBack.invoke(-1, "文件不存在！", imgPath)
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            "图片删除失败：$e".wLogD()
            // This branch reports nothing yet. The outcome arrives later through onActivityResult
            // after the user answers the system dialog. Any other exception is reported as -2 with
            // its message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && e is RecoverableSecurityException) {
                activity.startIntentSenderForResult(e.userAction.actionIntent.intentSender, deletePictureRequestCode, null, 0, 0, 0,null)
            } else {
                callBack.invoke(-2, e.message, imgPath)
            }
        } finally {
            cursor?.close()
        }
    }




}
