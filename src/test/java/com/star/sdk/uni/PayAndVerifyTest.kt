/*
 * Tests the Google Play purchase path: googlePay through the module, SdkViewModel.googleVerify
 * called directly, resending of stored orders after sdkInit, and the product query. The
 * BillingClient test registry (registerProduct, setNextPurchasePaid) decides what the store does.
 * ApiServer keeps verified orders by purchase token and answers 10000 for a new order, 80045 for a
 * repeat and 80002 for a receipt that does not match. SQLiteDB keeps orders awaiting a resend,
 * keyed by uid. Tests that reach the server call login first, because the server wants a Token
 * header and stored orders are looked up by uid "u1".
 */
package com.star.sdk.uni

import com.alibaba.fastjson.JSONObject
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.star.sdk.net.tools.NConstant
import com.star.sdk.uni.bean.GoogleVerifyRequestBean
import com.star.sdk.uni.bean.ProductBean
import com.star.sdk.uni.sqlite.SQLiteDB
import com.star.sdk.uni.tools.MConstant
import com.star.sdk.uni.vm.SdkViewModel
import com.google.gson.Gson
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class PayAndVerifyTest : HostHarness() {

    /**
     * Sets NConstant.TOKEN to t1 and MConstant.uid to u1, as setAccountInfoKeepsTokenAndUid
     * asserts.
     */
    private fun login() = call("setAccountInfo", """{"uid":"u1","token":"t1"}""")

    /**
     * Builds a receipt that passes ApiServer's match check: productId, purchaseToken and
     * packageName must equal the request's product_id, purchase_token and package_name.
     */
    private fun receipt(product: String, token: String) =
        JSONObject().fluentPut("productId", product).fluentPut("purchaseToken", token).fluentPut("packageName", app.packageName).toJSONString()

    /** SdkViewModel.googleVerify's callback answer: (code, msg). */
    private fun verify(product: String?, token: String, receipt: String, order: String): Pair<Int?, String?> {
        // The callback may fire on another thread, so a blocking queue hands its answer back to
        // the test thread.
        val result = LinkedBlockingQueue<Pair<Int?, String?>>()
        SdkViewModel().googleVerify(product, token, 1, receipt, order) { code, msg, _, _ -> result.put(code to msg) }
        // Waits at most 15 seconds. Each round calls idle() and then polls for 20 ms, so queued
        // work can move on between polls.
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            idle()
            result.poll(20, TimeUnit.MILLISECONDS)?.let { return it }
        }
        throw AssertionError("no verify answer")
    }

    @Test
    fun googlePayUnpaidAnswersUserCanceled() {
        BillingClient.registerProduct(ProductDetails("gem_1", BillingClient.ProductType.INAPP, "$0.99", 990000, "USD"))
        // gem_1 is registered but setNextPurchasePaid is not called, so the purchase is expected
        // to end as USER_CANCELED under GooglePayFailed.
        module.googlePay(JSONObject.parseObject("""{"productId":"gem_1","orderId":"o1"}"""), callback)
        val answer = await("callback")
        assertEquals("GooglePayFailed", answer["eventKey"])
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, answer["code"])
    }

    @Test
    fun paidPurchaseIsVerifiedByTheServerAndNotStored() {
        login()
        BillingClient.registerProduct(ProductDetails("gem_2", BillingClient.ProductType.INAPP, "$1.99", 1990000, "USD"))
        BillingClient.setNextPurchasePaid(true)
        // Expects two events in turn: GooglePaySuccess carrying the purchase, then
        // googleVerifyResult carrying the server's code.
        call("googlePay", """{"productId":"gem_2","isSub":false,"orderId":"order-2","accountId":"acc"}""", null)
        val paid = await("GooglePaySuccess")
        val verified = await("googleVerifyResult")
        assertEquals(10000, verified["code"])
        // The purchase token is read from the success event's data string. The server keyed the
        // order by it, and its sys_order_id must equal the orderId passed to googlePay.
        val token = JSONObject.parseObject(paid["data"] as String).getString("purchaseToken")
        assertEquals("order-2", server.orders[token]!!.getString("sys_order_id"))
        // A purchase verified with 10000 leaves no stored order for u1.
        assertNull(SQLiteDB.getInstance(app).queryVerifyOrderInfo("u1"))
    }

    @Test
    fun verifyPreChecksComeBeforeAnyRequest() {
        val config = NConstant.configBean
        // With the config removed, -3 is expected. The config is put back at once, so the later
        // checks, and other tests, see it again.
        NConstant.configBean = null
        assertEquals(-3, verify("p", "t", "{}", "o").first)
        NConstant.configBean = config
        assertEquals(-1, verify("", "t", "{}", "o").first)
        // A blank product id gives -1. A filled one gives -2, both before and after TOKEN is set,
        // so -2 does not hinge on the token alone.
        assertEquals(-2, verify("p", "t", "{}", "o").first)
        NConstant.TOKEN = "t1"
        assertEquals(-2, verify("p", "t", "{}", "o").first)
    }

    @Test
    fun verifyCodesDecideWhatIsStored() {
        login()
        val db = SQLiteDB.getInstance(app)
        // A random token makes the first verify new to the server, which never forgets an order
        // once it is verified.
        val token = UUID.randomUUID().toString()
        assertEquals(10000, verify("gem_3", token, receipt("gem_3", token), "order-3").first)
        // This saved row stands in for an order awaiting a resend. The 80045 answer for an
        // already-verified token is expected to delete it.
        db.saveVerifyOrderInfo("u1", "order-3", "{}")
        assertEquals(80045, verify("gem_3", token, receipt("gem_3", token), "order-3").first)
        assertNull(db.queryVerifyOrderInfo("u1"))
        // The token "other" does not match the receipt's token, so the server answers 80002. The
        // order is then expected to be stored as order-4, with its request still carrying "other".
        assertEquals(80002, verify("gem_3", "other", receipt("gem_3", token), "order-4").first)
        val stored = db.queryVerifyOrderInfo("u1")!!
        assertEquals("order-4", stored.orderId)
        assertEquals("other", Gson().fromJson(stored.rqBean, GoogleVerifyRequestBean::class.java).purchase_token)
    }

    @Test
    fun retryTimerResendsStoredOrdersAndStopsWhenNoneIsLeft() {
        login()
        val token = UUID.randomUUID().toString()
        val request = GoogleVerifyRequestBean(product_id = "gem_5", purchase_token = token, receipt = receipt("gem_5", token), sys_order_id = "order-5")
        // The order is stored before sdkInit, so the retry timer started by init finds it.
        SQLiteDB.getInstance(app).saveVerifyOrderInfo("u1", "order-5", Gson().toJson(request))
        call("sdkInit", """{"environmentType":0}""")
        val end = System.currentTimeMillis() + 15000
        // drain is called until the timer is cleared or 15 seconds pass. The timer ending means no
        // stored order is left.
        while (retryTimer() != null && System.currentTimeMillis() < end) drain(20)
        assertNull(retryTimer())
        assertNotNull(server.orders[token])
        assertNull(SQLiteDB.getInstance(app).queryVerifyOrderInfo("u1"))
    }

    @Test
    fun queryProductListAnswersTheStoresProducts() {
        BillingClient.registerProduct(ProductDetails("gem_6", BillingClient.ProductType.INAPP, "$4.99", 4990000, "USD"))
        BillingClient.registerProduct(ProductDetails("vip_6", BillingClient.ProductType.SUBS, "$9.99", 9990000, "USD"))
        // productIds is a JSON array inside a string. "none" is not registered, so only two
        // products are expected.
        call("queryProductList", """{"productIds":"[{\"productId\":\"gem_6\",\"isSub\":false},{\"productId\":\"vip_6\",\"isSub\":true},{\"productId\":\"none\",\"isSub\":false}]"}""")
        val answer = await("callback")
        assertEquals(20000, answer["code"])
        // Each price string and micros value appears twice in ProductBean. Both pairs match, since
        // the registered details have one price.
        assertEquals(listOf(
            ProductBean("gem_6", "inapp", "USD", "$4.99", 4990000, "$4.99", 4990000),
            ProductBean("vip_6", "subs", "USD", "$9.99", 9990000, "$9.99", 9990000)
        ), answer["data"])
    }
}
