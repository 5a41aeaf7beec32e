package com.star.sdk.network.http

import java.security.MessageDigest
import okhttp3.Headers

object SignUtil {

    /**
     * Sign header (version 3.0.1): SHA-256, in lower-case hex, of the request's headers as
     * "name=value" pairs, names in lower case and sorted, joined by "&", then "&" and the body
     * (the query string for GET, "" when there is none).
     */
    fun getSignStr(body: String?, headers: Headers): String {
        val pairs = headers.names().map { it.lowercase() }.sorted().map { "$it=${headers[it]}" }
        val text = (pairs + (body ?: "")).joinToString("&")
        return MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
