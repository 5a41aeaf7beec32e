/*
 * Holds process-wide mutable slots for the current user id and ad slot id.
 */
package com.star.sdk.uni.tools

object MConstant {


    /**
     * 当前用户登录id
     */
    var uid: String? = null

    /**
     * 广告位id
     */
    var adId: String? = null

}
