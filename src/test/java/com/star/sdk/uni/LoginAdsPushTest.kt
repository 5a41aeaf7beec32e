/*
 * Runs the plug-in's JS methods through HostHarness and checks what comes back. It covers the
 * Facebook login result, ad load and play states, Firebase push messages and tokens, and AppsFlyer
 * deep links, including one that is held until the SDK has both a listener and an sdkInit.
 */
package com.star.sdk.uni

import android.app.Activity
import android.content.Intent
import com.appsflyer.deeplink.DeepLink
import com.appsflyer.deeplink.DeepLinkListener
import com.appsflyer.deeplink.DeepLinkResult
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.star.sdk.uni.interfaces.StarSdkListener
import com.star.sdk.uni.third.StarFirebaseMsgService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Each test starts on a freshly reset host from HostHarness.
 */
class LoginAdsPushTest : HostHarness() {

    /**
     * Calls authLogin with channel 3, checks that it starts the login activity, and returns that
     * activity's result to the host activity. The callback built from that result is what it
     * returns.
     */
    private fun loginAnswer(resultCode: Int, data: Intent?): Map<String, Any?> {
        call("authLogin", """{"authChannel":3}""")
        val started = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals("com.facebook.LOGIN", started.intent.action)
        shadowOf(controller.get()).receiveResult(started.intent, resultCode, data)
        return await("callback")
    }

    /**
     * A successful result answers 20000, with the token as authInfo and the channel as authType.
     */
    @Test
    fun authLoginAnswersTheTokenFromTheLoginResult() {
        val answer = loginAnswer(Activity.RESULT_OK, Intent().putExtra("access_token", "fb-token"))
        assertEquals(20000, answer["code"])
        assertEquals("fb-token", (answer["data"] as Map<*, *>)["authInfo"])
        assertEquals(3, (answer["data"] as Map<*, *>)["authType"])
    }

    /**
     * A cancel answers 0, an error answers its text as msg, and an empty token answers -3.
     */
    @Test
    fun authLoginCancelErrorAndEmptyToken() {
        assertEquals(0, loginAnswer(Activity.RESULT_CANCELED, null)["code"])
        assertEquals("denied", loginAnswer(Activity.RESULT_OK, Intent().putExtra("error", "denied"))["msg"])
        assertEquals(-3, loginAnswer(Activity.RESULT_OK, Intent().putExtra("access_token", ""))["code"])
    }

    /**
     * Any other channel opens no activity and answers nothing, not even an error.
     */
    @Test
    fun authLoginWithAnotherChannelStartsNothing() {
        call("authLogin", """{"authChannel":1}""")
        assertNull(shadowOf(controller.get()).nextStartedActivityForResult)
        assertEquals(emptyList<Any>(), drain(200))
    }

    /**
     * With no ads loaded here, init answers -1 and the state LOAD_FAILED.
     */
    @Test
    fun adsInitReportsTheLoadState() {
        call("adsInit", """{"gameId":7,"environmentType":1}""")
        val answer = await("callback")
        assertEquals(-1, answer["code"])
        assertEquals("LOAD_FAILED", (answer["data"] as Map<*, *>)["state"])
    }

    /**
     * The null callback sends the adsInit answer as a global event, so the callback awaited
     * belongs to showAd.
     */
    @Test
    fun showAdReportsThePlayStateOfTheSlot() {
        call("adsInit", """{"gameId":7}""", null)
        call("showAd", """{"gameSlotID":"slot-1"}""")
        val answer = await("callback")["data"] as Map<*, *>
        // The slot id comes back under the key gameSlotId, although it was sent as gameSlotID.
        assertEquals("slot-1", answer["gameSlotId"])
        assertEquals("PLAY_FAILED", answer["state"])
    }

    /**
     * Covers both Firebase paths: a delivered message arrives as fireBaseMessageReceived carrying
     * the RemoteMessage itself, and a new token arrives as fireBaseTokenResult with code 0.
     */
    @Test
    fun pushMessagesAndNewTokensReachTheJsSide() {
        FirebaseMessaging.getInstance().deliver(RemoteMessage("m-1", mapOf("title" to "hi")))
        val message = await("fireBaseMessageReceived")
        assertEquals("m-1", (message["data"] as RemoteMessage).messageId)
        StarFirebaseMsgService().onNewToken("new-token")
        val token = await("fireBaseTokenResult")
        assertEquals(0, token["code"])
        assertEquals("new-token", token["data"])
    }

    @Test
    fun appsFlyerDeepLinkReachesTheJsSide() {
        // The listener is taken from AppsFlyer's own objects and called as AppsFlyer would call
        // it.
        val deepLink = DeepLink.AFKeystoreWrapper(mapOf("deep_link_value" to "level9"))
        findInAppsFlyer(DeepLinkListener::class.java).onDeepLinking(DeepLinkResult(deepLink, null))
        assertSame(deepLink, await("afSubscribeForDeepLink")["data"])
    }

    /**
     * A second StarSdkApi gets the link before it has a listener. Neither the first sdkInit nor
     * setting the listener sends anything. The next sdkInit sends the same DeepLink object, and a
     * further sdkInit does not send it again.
     */
    @Test
    fun appsFlyerDeepLinkIsHeldUntilAListenerAndSdkInitThenSentOnce() {
        val api = StarSdkApi().apply { init(app) }
        val deepLink = DeepLink.AFKeystoreWrapper(mapOf("deep_link_value" to "held"))
        findInAppsFlyer(DeepLinkListener::class.java).onDeepLinking(DeepLinkResult(deepLink, null))
        api.sdkInit(0)
        // The module's own listener is reused, so what the SDK sends reaches the answers queue.
        api.setSdkListener(module.javaClass.getDeclaredField("sdkListener").apply { isAccessible = true }.get(module) as StarSdkListener)
        assertEquals(emptyList<Any>(), drain(100))
        api.sdkInit(0)
        assertSame(deepLink, await("afSubscribeForDeepLink")["data"])
        api.sdkInit(0)
        assertEquals(emptyList<Any>(), drain(100).filter { it.first == "afSubscribeForDeepLink" })
    }
}
