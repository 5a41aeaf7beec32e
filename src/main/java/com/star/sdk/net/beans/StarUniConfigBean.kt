/*
 * Joins the base URL and address settings into one configuration; neither part has a default, so
 * both must be supplied.
 */
package com.star.sdk.net.beans

data class StarUniConfigBean(
    val baseUrlConfig: BaseUrlConfigBean,
    val addressConfig: AddressConfigBean

)
