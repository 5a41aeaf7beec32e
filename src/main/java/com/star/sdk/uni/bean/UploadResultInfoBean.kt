/*
 * Pairs a file id with a local path; both fields default to null.
 */
package com.star.sdk.uni.bean

data class UploadResultInfoBean(
    val file_id: String? = null, val locPath: String? = null
)
