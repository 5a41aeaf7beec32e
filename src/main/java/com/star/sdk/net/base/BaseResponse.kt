/*
 * Wraps a typed payload with a code, two message strings and a status; `out T` lets a response of
 * a subtype stand in for one of its supertype.
 */
package com.star.sdk.net.base

data class BaseResponse<out T>(
    val code: Int = 0,
    val msg: String? = null,
    val message: String? = null,
    val data: T? = null,
    val status: StatusBean? = null
)
