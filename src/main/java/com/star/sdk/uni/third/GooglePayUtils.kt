/*
 * Wraps one BillingClient for product queries and purchases. init builds the client with this
 * object as its purchase listener and opens the connection. queryProductList and pay each go
 * through connect, which uses a ready client or starts a connection, and then through
 * queryDetails. pay keeps isSub, productId and orderId in fields, and onPurchasesUpdated, which
 * the client calls later, reads them back to finish and report each purchase. Those fields
 * therefore hold the values of the latest pay call.
 */
package com.star.sdk.uni.third

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.star.sdk.uni.bean.ProductBean
import com.star.sdk.uni.bean.ProductConfigBean
import com.star.sdk.uni.interfaces.StarPayResult
import com.star.sdk.uni.tools.WCommonUtil

/**
 * Google Play Billing: product queries and the purchase flow. Results reach callback; a paid
 * purchase is acknowledged (subscription) or consumed (one-time product) and reported as Success
 * with the productId and orderId of the pay call.
 */
class GooglePayUtils(private val context: Context, private val callback: (StarPayResult) -> Unit) :
    PurchasesUpdatedListener {

    /**
     * Null until init runs; while it is null, connect returns without calling either callback.
     */
    private var billingClient: BillingClient? = null
    /**
     * The next three fields are written by pay and read by onPurchasesUpdated. They decide whether
     * a purchase is acknowledged or consumed, and they are echoed in Success.
     */
    private var isSub = false
    private var productId: String? = null
    private var orderId: String? = null

    /**
     * Must run before queryProductList or pay, since connect needs the client. onReady is empty
     * here because the connection is opened only ahead of later calls.
     */
    fun init() {
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build()
        // A failed setup is only logged; the next connect call tries again, because the client is
        // still not ready.
        connect({ WCommonUtil.wLogD("Google Billing 连接失败：${it.responseCode} ${it.debugMessage}") }) {}
    }

    /**
     * Runs onReady at once when the client is already connected. Otherwise it runs onReady or
     * onError once setup finishes.
     */
    private fun connect(onError: (BillingResult) -> Unit, onReady: (BillingClient) -> Unit) {
        val client = billingClient ?: return
        if (client.isReady) return onReady(client)
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingResponseCode.OK) onReady(client) else onError(result)
            }

            // Only logs; a later connect sees isReady false and reconnects.
            override fun onBillingServiceDisconnected() {
                WCommonUtil.wLogD("Google Billing 连接断开")
            }
        })
    }

    /** Queries each (type, productIds) group in turn; stops at the first failed query. */
    private fun queryDetails(
        client: BillingClient,
        groups: List<Pair<String, List<String>>>,
        found: MutableList<ProductDetails>,
        onResult: (BillingResult, List<ProductDetails>) -> Unit
    ) {
        // Takes the head group, so groups must not be empty; queryProductList rejects an empty
        // list before grouping.
        val (type, ids) = groups.first()
        val products = ids.map { QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build() }
        // Each group is one async query. Its details are added to found before the result code is
        // checked, so onResult may also get details from earlier groups on a failure.
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build()) { result, details ->
            found.addAll(details)
            // For example, [(SUBS,[a]), (INAPP,[b,c])] queries SUBS, recurses on [(INAPP,[b,c])],
            // then calls onResult with a, b and c together.
            if (result.responseCode != BillingResponseCode.OK || groups.size == 1) {
                onResult(result, found)
            } else {
                // The recursive call runs inside the client's callback, so the groups are queried
                // one after another, never in parallel.
                queryDetails(client, groups.drop(1), found, onResult)
            }
        }
    }

    /**
     * Answers once through callback: -1 for an empty or null list, the billing code on a failed
     * connection or query, and 20000 with the products on success.
     */
    fun queryProductList(productIds: List<ProductConfigBean>?) {
        if (productIds.isNullOrEmpty()) {
            callback(StarPayResult.QueryAllProductDetailsResult(-1, "productIds不能为空"))
            return
        }
        val onError = { result: BillingResult ->
            callback(StarPayResult.QueryAllProductDetailsResult(result.responseCode, result.debugMessage))
        }
        // Products are grouped by type because one details query takes a single product type.
        connect(onError) { client ->
            val groups = productIds.groupBy({ if (it.isSub) ProductType.SUBS else ProductType.INAPP }, { it.productId }).toList()
            queryDetails(client, groups, ArrayList()) { result, details ->
                if (result.responseCode != BillingResponseCode.OK) return@queryDetails onError(result)
                callback(StarPayResult.QueryAllProductDetailsResult(20000, "", details.map { toProductBean(it) }))
            }
        }
    }

    /** Subscriptions: price is the first pricing phase, originalPrice the last (the full price). */
    private fun toProductBean(details: ProductDetails): ProductBean {
        // A one-time product has a single price, so it fills both price and originalPrice.
        val oneTime = details.oneTimePurchaseOfferDetails
        if (oneTime != null) {
            return ProductBean(details.productId, details.productType, oneTime.priceCurrencyCode, oneTime.formattedPrice,
                oneTime.priceAmountMicros, oneTime.formattedPrice, oneTime.priceAmountMicros)
        }
        // Only the first subscription offer is read. A missing offer or phase list leaves the
        // price fields null.
        val phases = details.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList
        // For example, with phases [free trial, 4.99 per month], price is the trial phase and
        // originalPrice is 4.99.
        val first = phases?.firstOrNull()
        val last = phases?.lastOrNull()
        return ProductBean(details.productId, details.productType, first?.priceCurrencyCode, first?.formattedPrice,
            first?.priceAmountMicros, last?.formattedPrice, last?.priceAmountMicros)
    }

    /**
     * Starts the purchase flow. The order id goes with the purchase as its obfuscated profile id,
     * the account id as its obfuscated account id; a subscription bought with oldProductId
     * replaces that owned subscription in the given replacement mode.
     */
    fun pay(
        activity: Activity?,
        productId: String,
        isSub: Boolean,
        orderId: String?,
        accountId: String?,
        oldProductId: String?,
        subscriptionReplacementMode: Int?
    ) {
        // This is the only check before the fields are overwritten. A null activity reports -1 and
        // leaves the previous pay call's values in place.
        if (activity == null) {
            callback(StarPayResult.Failed(-1, "activity不能为空"))
            return
        }
        this.isSub = isSub
        this.productId = productId
        this.orderId = orderId
        val type = if (isSub) ProductType.SUBS else ProductType.INAPP
        // A failed connection reports the billing code through payFailed.
        connect(::payFailed) { client ->
            queryDetails(client, listOf(type to listOf(productId)), ArrayList()) { result, details ->
                val productDetails = details.firstOrNull()
                // A failed query, or an id Play does not know, is reported as ITEM_UNAVAILABLE,
                // whatever the query's own code was.
                if (result.responseCode != BillingResponseCode.OK || productDetails == null) {
                    callback(StarPayResult.Failed(BillingResponseCode.ITEM_UNAVAILABLE, "未查询到商品：$productId"))
                    return@queryDetails
                }
                val productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails)
                // Subscriptions need an offer token, and the first offer is always the one used.
                // One-time products have no offers, so nothing is set.
                productDetails.subscriptionOfferDetails?.firstOrNull()?.let { productParams.setOfferToken(it.offerToken) }
                val flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams.build()))
                accountId?.let { flowParams.setObfuscatedAccountId(it) }
                orderId?.let { flowParams.setObfuscatedProfileId(it) }
                // Only a subscription with a non-empty oldProductId needs the owned purchases;
                // every other case launches right away.
                if (!isSub || oldProductId.isNullOrEmpty()) return@queryDetails launch(client, activity, flowParams)
                // The result code of the purchases query is ignored. If no owned subscription
                // contains oldProductId, the flow launches as a plain new purchase.
                client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(ProductType.SUBS).build()) { _, purchases ->
                    purchases.firstOrNull { oldProductId in it.products }?.let {
                        // A null replacement mode is sent as 0.
                        flowParams.setSubscriptionUpdateParams(
                            BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(it.purchaseToken)
                                .setSubscriptionReplacementMode(subscriptionReplacementMode ?: 0).build()
                        )
                    }
                    launch(client, activity, flowParams)
                }
            }
        }
    }

    /**
     * A response of OK only means the purchase screen opened. The purchase outcome arrives later
     * in onPurchasesUpdated.
     */
    private fun launch(client: BillingClient, activity: Activity, flowParams: BillingFlowParams.Builder) {
        val result = client.launchBillingFlow(activity, flowParams.build())
        if (result.responseCode != BillingResponseCode.OK) payFailed(result)
    }

    /**
     * Reports the billing code and message unchanged, for example the user-cancel code when the
     * sheet is closed.
     */
    private fun payFailed(result: BillingResult) {
        callback(StarPayResult.Failed(result.responseCode, result.debugMessage))
    }

    /**
     * Play calls this with the result of the flow.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // An OK result with no purchases is also reported as a failure, carrying that OK code.
        if (result.responseCode != BillingResponseCode.OK || purchases.isNullOrEmpty()) return payFailed(result)
        val client = billingClient ?: return
        // Each purchase gets its own callback, so one update can produce several Success or Failed
        // answers.
        purchases.forEach { purchase ->
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                // A purchase that is not yet paid, such as a pending one, is reported with its
                // purchaseState as the code and is neither acknowledged nor consumed.
                callback(StarPayResult.Failed(purchase.purchaseState, "订单待支付完成"))
                return@forEach
            }
            // The acknowledge and consume results are only logged. Success is sent at once,
            // without waiting for either.
            if (isSub) {
                client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) {
                    WCommonUtil.wLogD("订阅确认结果：${it.responseCode}")
                }
            } else {
                client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { it, _ ->
                    WCommonUtil.wLogD("商品消耗结果：${it.responseCode}")
                }
            }
            callback(StarPayResult.Success(purchase, isSub, productId, orderId))
        }
    }

    /**
     * Ends the connection but keeps the client object.
     */
    fun destroy() {
        billingClient?.endConnection()
    }
}
