/*
 * Holds free and total memory and storage figures, each nullable.
 */
package com.star.sdk.uni.bean

data class DevicesInfoBean(
    var freeMemory: Long? = null,
    var freeStorage: Long? = null,
    var memory: Long? = null,
    var storage: Long? = null
)
