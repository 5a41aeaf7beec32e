/*
 * Represents an image upload outcome as either Success with a nullable response bean or Failed
 * with code and message.
 */
package com.star.sdk.uni.bean

sealed class UploadImgResult {
    data class Success(
        val bean: UploadImageResponseBean?,
        val locPath: String? = null
    ) : UploadImgResult()

    data class Failed(
        val code: Int? = 0,
        val msg: String? = null,
        val locPath: String? = null
    ) : UploadImgResult()
}
