/*
 * Uploads one local file with an HTTP PUT through a shared, lazily built OkHttp client. uploadFile
 * checks the inputs, builds the request from the file and its media type string, and hands it to
 * startUpload. startUpload enqueues the call and maps the outcome to a code for the callback: 0
 * for success, -1 for empty inputs or a non-2xx reply, -2 for a missing file and -3 for a network
 * failure.
 */
package com.star.sdk.uni.tools.pics

import android.text.TextUtils

import com.star.sdk.net.tools.NConstant
import com.star.sdk.uni.tools.WCommonUtil.wLogD

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

object OkUploaderFile {


    /**
     * Five-minute timeouts leave room for large files. In debug builds the BODY-level logger also
     * logs request and response bodies.
     */
    private val okHttpClient by lazy {
        val builder = OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.MINUTES)
                .readTimeout(5, TimeUnit.MINUTES)
                .writeTimeout(5, TimeUnit.MINUTES)

        if (NConstant.isDeBug) {
            builder.addInterceptor(HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.BODY
            })
        }

        builder.build()
    }

    private val videoMediaType by lazy {
        "video/*".toMediaTypeOrNull()
    }
    private val imgMediaType by lazy {
        "image/*".toMediaTypeOrNull()
    }

    private const val MAX_RETRY_NUM = 5

    fun uploadFile(
            url: String?,
            path: String?,
            mediaType: String,
            callback: (code: Int, msg: String?) -> Unit
    ) {
        // An empty url or path is rejected before the file system is touched.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(path)) {
            callback.invoke(-1, "上传地址和文件地址不能为空")
            return
        }

        val file = File(path!!)
        if (!file.exists()) {
            callback.invoke(-2, "文件不存在:$path")
            return
        }

        // The whole file is the request body. A mediaType string that cannot be parsed gives a
        // body with no content type.
        val body = RequestBody.create(mediaType.toMediaTypeOrNull(), file)
        val request = Request.Builder()
                .url(url!!)
                .put(body)
                .build()

        startUpload(request, MAX_RETRY_NUM, callback)
    }


    private fun startUpload(
            request: Request,
            retryNum: Int = 0,
            callback: (code: Int, msg: String?) -> Unit
    ) {
        // The callback runs on an OkHttp worker thread, not the main thread, so callers must
        // switch threads before touching UI.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                "图片上传异常：${e.stackTraceToString()}".wLogD(isShow = true)
                callback.invoke(-3, e.message)
            }

            override fun onResponse(call: Call, response: Response) {
                "图片上传结果：${response}\nretryNum:${retryNum}".wLogD()
                // The response is closed before it is checked; isSuccessful reads only the status
                // code, which stays available after closing.
                response.close()
                if (response.isSuccessful) {
                    callback.invoke(0, null)
                } else {
                    callback.invoke(-1, null)
                }
            }
        })
    }
}
