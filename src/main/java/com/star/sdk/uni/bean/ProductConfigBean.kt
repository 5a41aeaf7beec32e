/*
 * Pairs a productId, empty by default, with an isSub flag that defaults to false.
 */
package com.star.sdk.uni.bean

data class ProductConfigBean(
    val productId: String = "",
    val isSub: Boolean = false,
)
