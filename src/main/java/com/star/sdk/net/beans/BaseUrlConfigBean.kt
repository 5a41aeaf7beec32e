/*
 * Holds three strings, one per environment name, and is carried by StarUniConfigBean as its
 * baseUrlConfig.
 */
package com.star.sdk.net.beans

data class BaseUrlConfigBean(
    val dev:String="",
    val release:String="",
    val production:String="",

)
