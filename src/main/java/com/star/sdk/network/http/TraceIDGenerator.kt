package com.star.sdk.network.http

import java.util.UUID

object TraceIDGenerator {

    /** A new id for each request's Request-Id header: 32 hex digits. */
    fun generateTraceID(): String = UUID.randomUUID().toString().replace("-", "")
}
