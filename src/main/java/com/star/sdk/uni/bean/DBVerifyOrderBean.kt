/*
 * Data holder for a user ID, an order ID and rqBean.
 */
package com.star.sdk.uni.bean

data class DBVerifyOrderBean(
    var uid: String? = null,
    var orderId: String? = null,
    var rqBean: String? = null
)
