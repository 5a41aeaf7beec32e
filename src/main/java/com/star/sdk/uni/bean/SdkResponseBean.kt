/*
 * Carries only a nullable tag, which stays null when not given.
 */
package com.star.sdk.uni.bean

data class SdkResponseBean(
    val tag: String? = null,
)
