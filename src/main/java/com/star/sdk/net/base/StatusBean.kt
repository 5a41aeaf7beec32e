/*
 * Holds a code and message pair, nested in BaseResponse as status; both fields default to zero and
 * null.
 */
package com.star.sdk.net.base

data class StatusBean(
    val code: Int = 0,
    val msg: String? = null,
)
