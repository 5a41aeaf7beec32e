/*
 * Holds two named address strings and is carried by StarUniConfigBean as its addressConfig.
 */
package com.star.sdk.net.beans

data class AddressConfigBean(
    val googleVerify:String="",
    val uploadPreSign:String=""
)
