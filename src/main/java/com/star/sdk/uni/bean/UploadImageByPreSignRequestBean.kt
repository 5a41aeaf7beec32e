package com.star.sdk.uni.bean

/**
 * 请求参数类 UploadImageByPreSignRequestBean
 *
 * @param content_type 文件类型
 * @param file_name 文件名称 带后缀
 */
data class UploadImageByPreSignRequestBean(
    val category: Int? = 2,
    var content_type: String = "image/jpeg",// 文件类型
    val file_name: String? = null,// 文件名称 带后缀
    val file_size: Long? = null,
    val is_sdk: Boolean = true,// 是否来自sdk
) {
    // 解析file_name以设置content_type
    fun init(): UploadImageByPreSignRequestBean {
        // A null file_name leaves content_type unchanged.
        file_name?.let {
            // The suffix is used as-is, case kept: photo.PNG gives image/PNG.
            content_type = "image/${getFileExtension(it)}" // 提取文件后缀并设置content_type
        }
        return this
    }

    // 提取文件后缀的私有方法
    private fun getFileExtension(fileName: String): String {
        val lastDotIndex = fileName.lastIndexOf(".")
        // No dot falls back to jpeg; a trailing dot gives an empty suffix.
        return if (lastDotIndex == -1) "jpeg" else fileName.substring(lastDotIndex + 1)
    }
}
