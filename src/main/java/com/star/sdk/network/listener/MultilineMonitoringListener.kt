package com.star.sdk.network.listener

/** Told when a request succeeded on another line, which is now the first of the route's lines. */
interface MultilineMonitoringListener {
    fun onMultilineMonitoringBack(route: Int)
}
