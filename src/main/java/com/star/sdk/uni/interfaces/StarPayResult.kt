/*
 * Models payment outcomes as one sealed hierarchy, so receivers can match exhaustively on success,
 * failure, history query or product-details query.
 */
package com.star.sdk.uni.interfaces

import com.android.billingclient.api.Purchase

/**
 * 支付结果类型
 */

sealed class StarPayResult {
    /**
     * isSubs has no default, so each Success must state it.
     */
    data class Success(val purchase: Purchase? = null, val isSubs: Boolean, val mProductId: String? = null,val orderId : String? = null) : StarPayResult()
    data class Failed(val code: Int? = 0, val msg: String? = null) : StarPayResult()
    data class QueryPurchaseHistory(val code: Int? = 0, val msg: String? = null, val records : String? = null) : StarPayResult()
    data class QueryAllProductDetailsResult(val code: Int? = 0, val msg: String? = null, val productList : Any? = null) : StarPayResult()
}
