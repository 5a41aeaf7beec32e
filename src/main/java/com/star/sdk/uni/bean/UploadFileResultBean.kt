/*
 * Upload outcome where code defaults to 10000, and msg and uploadInfo to null.
 */
package com.star.sdk.uni.bean

data class UploadFileResultBean(
    val code: Int? = 10000,
    val msg: String? = null,
    val uploadInfo: UploadResultInfoBean? = null
)
