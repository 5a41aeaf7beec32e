package com.star.sdk.uni.bean

/**
 * @Description: 上传文件的结果
 */

data class UploadImgBean(
    val data: UploadImageResponseBean? = null,
    val code: Int? = 0,
    val msg: String? = null,
    val locPath: String? = null
)
