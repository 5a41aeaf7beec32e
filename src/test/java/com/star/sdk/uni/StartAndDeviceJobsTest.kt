/*
 * Tests start-up and device-level calls of the plug-in. It covers the application and config read
 * at launch, module creation by the host activity, sdkInit's environment and debug settings, and
 * the device, ad, AppsFlyer and Firebase ids. It also covers event logging, account info, memory
 * and storage figures, log output for an unknown method, and clearing the retry timer on destroy.
 * Answers are read with await, and log lines come from ShadowLog by tag.
 */
package com.star.sdk.uni

import android.app.ActivityManager
import android.content.SharedPreferences
import android.os.Environment
import com.star.sdk.net.tools.NConstant
import com.star.sdk.uni.tools.MConstant
import com.star.sdk.uni.tools.StarUnionUtil
import com.star.sdk.uni.tools.WCommonUtil
import io.dcloud.AppActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowStatFs

class StartAndDeviceJobsTest : HostHarness() {

    @Test
    fun pluginStartRunsTheRegisteredHookAndReadsTheConfig() {
        assertSame(app, StarSdkAppProxy.application)
        assertEquals("http://localhost:18765/api/v1/pay/google/verify", NConstant.configBean!!.addressConfig.googleVerify)
        assertEquals(app.packageName, NConstant.packageName)
        // With the application's metaData removed, a meta-data read answers null.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = null
        assertNull(WCommonUtil.readMetaDataFromApplication(app, "STAR_SDK_AF_DEV_KEY"))
    }

    @Test
    fun moduleStartAsksForThePushToken() {
        // Giving a fresh module an SDK instance is expected to request the push token and send
        // fireBaseTokenResult with code 20000.
        StarSdkModule().mUniSDKInstance = module.mUniSDKInstance
        val token = await("fireBaseTokenResult")
        assertEquals(20000, token["code"])
        assertTrue((token["data"] as String).isNotEmpty())
    }

    @Test
    fun hostActivityCreateTaskSetsTheLogTagAndCreatesTheModule() {
        assertSame(controller.get(), module.mUniSDKInstance.context)
        assertTrue(ShadowLog.getLogsForTag("Main_Path___UNI__TEST").any { it.msg == "onCreate appid=__UNI__TEST" })
    }

    @Test
    fun sdkInitPicksTheEnvironmentsBaseUrlAndDebugFlag() {
        // sdkInit is first called with no parameters. isDeBug is then cleared, so the next check
        // shows the flag came from the second call.
        module.starSdkApi("sdkInit")
        NConstant.isDeBug = false
        call("sdkInit", """{"environmentType":2,"isDeBug":true}""")
        assertEquals("http://localhost:18765/", NConstant.BASE_URL)
        assertTrue(NConstant.isDeBug)
        // updateEnvironmentType sets isDeBug by type on its own terms: 2 leaves it false and 1
        // makes it true.
        NConstant.updateEnvironmentType(2)
        assertFalse(NConstant.isDeBug)
        NConstant.updateEnvironmentType(1)
        assertTrue(NConstant.isDeBug)
    }

    @Test
    fun getDeviceIdAnswersTheSameIdEachTime() {
        call("getDeviceId")
        val first = await("callback")["data"] as String
        // The in-memory id is cleared, yet the same id comes back, so it is kept somewhere beyond
        // NConstant.DEVICE_ID.
        NConstant.DEVICE_ID = null
        call("getDeviceId")
        assertEquals(first, await("callback")["data"])
        assertTrue(first.isNotEmpty())
    }

    @Test
    fun getAdIdWithoutPlayServicesAnswersEmptyAndStoresTheMarker() {
        call("getAdId")
        assertEquals("", await("callback")["data"])
        // Without Play services the answer is empty and the marker string is saved, so later calls
        // skip the lookup.
        assertEquals("no-advertisingId", StarUnionUtil.getDataFromSharedPreferences(app, "advertisingId"))
    }

    @Test
    fun getAdIdUsesTheCacheThenTheStoredIdThenTheMarker() {
        // The lookup order is: the cached MConstant.adId, then a stored id, and a stored marker
        // answers an empty string.
        MConstant.adId = "cached"
        call("getAdId")
        assertEquals("cached", await("callback")["data"])
        MConstant.adId = null
        StarUnionUtil.saveDataToSharedPreferences(app, "advertisingId", "stored-id")
        call("getAdId")
        assertEquals("stored-id", await("callback")["data"])
        MConstant.adId = null
        StarUnionUtil.saveDataToSharedPreferences(app, "advertisingId", "no-advertisingId")
        call("getAdId")
        assertEquals("", await("callback")["data"])
    }

    @Test
    fun fireBaseEventLogsTheEventWithItsValues() {
        call("fireBaseEvent", """{"eventName":"level_up","eventValues":"{\"level\":3}"}""")
        val logged = ShadowLog.getLogsForTag("FA").map { it.msg }
        assertTrue(logged.toString(), logged.any { it.contains("name=level_up") && it.contains("level=3") })
    }

    @Test
    fun setAccountInfoKeepsTokenAndUid() {
        call("setAccountInfo", """{"uid":"u1","token":"t1"}""")
        assertEquals("t1", NConstant.TOKEN)
        assertEquals("u1", MConstant.uid)
    }

    @Test
    fun getDevicesInfoAnswersMemoryAndStorage() {
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            // shl 30 multiplies by 2^30, giving 8 GiB total and 3 GiB available.
            totalMem = 8L shl 30
            availMem = 3L shl 30
        })
        // Registers 1000 blocks, 400 free and 300 available. ShadowStatFs uses 4096-byte blocks,
        // so the expected storage is 300*4096 available and 1000*4096 total, and the free count is
        // not used.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 300)
        call("getDevicesInfo")
        val answer = await("callback")
        assertEquals(20000, answer["code"])
        val info = answer["data"] as com.star.sdk.uni.bean.DevicesInfoBean
        assertEquals(com.star.sdk.uni.bean.DevicesInfoBean(3L shl 30, 300L * 4096, 8L shl 30, 1000L * 4096), info)
    }

    @Test
    fun afLogEventReachesAppsFlyer() {
        call("afLogEvent", """{"eventName":"af_level","eventValues":"{\"level\":2}"}""")
        val prefs = findInAppsFlyer(SharedPreferences::class.java)
        val end = System.currentTimeMillis() + 10000
        // AppsFlyer records the event in its preferences asynchronously, so the loop drains for up
        // to 10 seconds until prev_event_name shows it.
        while (prefs.getString("prev_event_name", null) != "af_level" && System.currentTimeMillis() < end) drain(50)
        assertEquals("af_level", prefs.getString("prev_event_name", null))
    }

    @Test
    fun getAppsFlyerIdAnswersTheId() {
        call("getAppsFlyerId")
        // The AppsFlyer id is expected to be two digit runs joined by a hyphen.
        assertTrue(Regex("\\d+-\\d+").matches(await("callback")["data"] as String))
    }

    @Test
    fun getFireBaseTokenAnswersTheInstallsToken() {
        call("getFireBaseToken")
        val first = await("callback")
        call("getFireBaseToken")
        val second = await("callback")
        assertEquals(20000, first["code"])
        assertNotNull(first["data"])
        // Two calls are expected to give the same token.
        assertEquals(first["data"], second["data"])
    }

    @Test
    fun logUnknownMethodAndDestroy() {
        call("sdkInit", """{"environmentType":0,"isDeBug":true}""")
        module.log("hello from js")
        call("noSuchMethod")
        // An unknown method name sends no answer within 200 ms and only writes a log line naming
        // it.
        assertTrue(drain(200).isEmpty())
        val logged = ShadowLog.getLogsForTag("STAR_LOG_D").map { it.msg }
        assertTrue(logged.contains("hello from js"))
        assertTrue(logged.contains("未匹配到该方法---methodName:noSuchMethod"))
        // sdkInit leaves a retry timer running, and destroying the activity is expected to clear
        // it.
        assertNotNull(retryTimer())
        controller.pause().stop().destroy()
        assertNull(retryTimer())
        // A fresh activity is built because the old one was destroyed, and later uses of
        // controller need a live one.
        controller = Robolectric.buildActivity(AppActivity::class.java).setup()
    }
}
