package com.star.sdk.uni.tools.pics

/**
 * Mutable settings read by the selector and by the compress and crop engines; aspect_ratio holds x
 * then y, default 1:1.
 */
data class StarPictureSelectorConfig(
    var isCompress: Boolean = false,            //是否需要图片压缩
    var compressQuality: Int? = 60,            //压缩参数
    var isCorp: Boolean = false,                //是否需要图片裁剪
    var maxNum: Int = 1,                        //最大选择数量
    var isDisplayCamera: Boolean = false,       //选择时是否显示相机
    var aspect_ratio: Array<Int>? = arrayOf(1, 1),       //裁剪比例 x. y.
    var maxWidthAndHeight: Int? = null,         //裁剪最大宽高
)
