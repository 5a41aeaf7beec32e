/*
 * Wraps an authentication outcome: type, status code, message and auth info.
 */
package com.star.sdk.uni.interfaces

sealed class StarLoginResult {
    data class AuthResult(val type: Int, val code: Int? = 0, val msg: String? = null, val  authInfo : String? = null) : StarLoginResult()
}
