package com.star.sdk.net.net

import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.star.sdk.net.base.BaseResponse
import com.star.sdk.net.base.StatusBean
import com.star.sdk.net.tools.NConstant
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** The code the server answers for a successful request. */
const val SUCCESS_CODE = 10000

/** Network log lines: shown in debug mode, or always with isForce. */
fun String.okLogD(isForce: Boolean = false) {
    if (isForce || NConstant.isDeBug) Log.d("STAR_NET", this)
}

fun String.okLogE(isForce: Boolean = false) {
    if (isForce || NConstant.isDeBug) Log.e("STAR_NET", this)
}

/** This object as a JSON request body; serializeNulls also writes the fields that are null. */
fun Any.body(serializeNulls: Boolean = false): RequestBody {
    val gson = if (serializeNulls) GsonBuilder().serializeNulls().create() else Gson()
    return gson.toJson(this).toRequestBody("application/json; charset=utf-8".toMediaType())
}

/** A finished request: status is null on success, else the failure's code and message. */
class RequestResult<T>(val data: T?, val status: StatusBean?)

/**
 * Runs the API call. Code 10000 is success; any other code, or an exception (code -1), is a
 * failure with the server's status or code and message.
 */
suspend fun <T> fetchRequest(call: suspend () -> BaseResponse<T>): RequestResult<T> {
    return try {
        val response = call()
        if (response.code == SUCCESS_CODE) {
            RequestResult(response.data, null)
        } else {
            RequestResult(null, response.status ?: StatusBean(response.code, response.msg ?: response.message))
        }
    } catch (e: Exception) {
        "请求异常：$e".okLogE(isForce = true)
        RequestResult(null, StatusBean(-1, e.message))
    }
}

inline fun <T> RequestResult<T>.onSuccess(block: (T?) -> Unit): RequestResult<T> {
    if (status == null) block(data)
    return this
}

inline fun <T> RequestResult<T>.onFailureStatusBean(block: (StatusBean?) -> Unit): RequestResult<T> {
    if (status != null) block(status)
    return this
}
