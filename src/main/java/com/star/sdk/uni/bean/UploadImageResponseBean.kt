package com.star.sdk.uni.bean

data class UploadImageResponseBean(
    val file_id: String? = null,
    val pre_sign: String? = null,
    val url: String? = null,

    var mediaType: String = "image/*"
)
