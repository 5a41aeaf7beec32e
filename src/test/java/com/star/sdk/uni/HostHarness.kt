/*
 * Base class for tests that run the plug-in inside an emulated host. Before each test it resets
 * the SDK's static state, starts AppActivity with a test app id, and takes StarSdkModule from it.
 * JS callbacks and global events all go into one answers queue, which call, await and drain drive
 * while the main looper runs. The reflection helpers reach the retry timer and objects AppsFlyer
 * holds.
 */
package com.star.sdk.uni

import android.app.Application
import android.content.Intent
import android.os.Looper
import com.alibaba.fastjson.JSON
import com.appsflyer.AppsFlyerLib
import com.star.sdk.net.tools.NConstant
import com.star.sdk.uni.sqlite.SQLiteDB
import com.star.sdk.uni.tools.MConstant
import io.dcloud.AppActivity
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.host.ApiServer
import java.lang.reflect.Modifier
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The plug-in as the stand-in host runs it: app start, host activity, module, JS side. */
@RunWith(RobolectricTestRunner::class)
abstract class HostHarness {
    /**
     * Kept in the companion so one ApiServer is started once and reused by the tests that follow.
     */
    companion object {
        private var apiServer: ApiServer? = null
    }

    /**
     * The next four fields are set anew in startHost before each test.
     */
    lateinit var app: Application
    lateinit var server: ApiServer
    lateinit var controller: ActivityController<AppActivity>
    lateinit var module: StarSdkModule

    /** Global events and callback answers, (name, {eventKey, code, msg, data}), in arrival order. */
    val answers = LinkedBlockingQueue<Pair<String, Map<String, Any?>>>()

    /**
     * The default callback given to call; every answer it gets is queued under the name
     * "callback".
     */
    val callback = object : UniJSCallback {
        @Suppress("UNCHECKED_CAST")
        override fun invoke(data: Any?) {
            // Expects each answer to be a map, as the comment on answers describes.
            answers.put("callback" to data as Map<String, Any?>)
        }

        override fun invokeAndKeepAlive(data: Any?) = invoke(data)
    }

    @Before
    fun startHost() {
        app = RuntimeEnvironment.getApplication()
        // Started only on the first test; later tests reuse it.
        server = apiServer ?: ApiServer.forConfig(app).start().also { apiServer = it }
        // Statics outlive a test, so token, device id, uid and ad id are cleared to keep one
        // test's login out of the next.
        NConstant.TOKEN = ""
        NConstant.DEVICE_ID = null
        MConstant.uid = null
        MConstant.adId = null
        // Static callback fields on StarSdkModule are set to null so that no test's callback
        // receives another test's answers.
        StarSdkModule::class.java.declaredFields.filter { it.type == UniJSCallback::class.java }
            .forEach { it.isAccessible = true; it.set(null, null) }
        // Clears the SQLiteDB singleton so it is built again on the current test's application.
        SQLiteDB::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        UniSDKInstance.jsSide = UniSDKInstance.GlobalEventListener { name, params -> answers.put(name to params) }
        // setup() takes the activity through create, start and resume, which load the module.
        controller = Robolectric.buildActivity(AppActivity::class.java, Intent().putExtra("appid", "__UNI__TEST")).setup()
        module = controller.get().modules["StarSdkModule"] as StarSdkModule
        // Runs the work queued during start-up, then drops its answers, so a test sees only
        // answers to its own calls.
        idle()
        answers.clear()
    }

    @After
    fun stopHost() {
        controller.pause().stop().destroy()
    }

    /**
     * Runs every task due on the main looper, which is where SDK callbacks are posted.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A JS call: starSdkApi(methodName, params, callback); with cb = null answers come as global events. */
    fun call(method: String, params: String = "{}", cb: UniJSCallback? = callback) {
        // The params are parsed with fastjson, because the module takes a JSONObject.
        module.starSdkApi(method, JSON.parseObject(params), cb)
    }

    /** The next answer named name (an event, or "callback"), waiting up to 15 s while the main looper runs. */
    fun await(name: String, millis: Long = 15000): Map<String, Any?> {
        // Answers with other names are taken off the queue and lost while waiting.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            idle()
            val next = answers.poll(20, TimeUnit.MILLISECONDS) ?: continue
            if (next.first == name) return next.second
        }
        // fail throws, so the throw that follows is never reached. It is there because fail
        // returns Unit and the function must return a map or throw.
        fail("no answer $name")
        throw AssertionError()
    }

    /** SdkControls' verify-retry timer; null while none runs. */
    fun retryTimer(): Any? {
        // Reads the private sdkControls from the app proxy's StarSdkApi, then its timer.
        val controls = StarSdkApi::class.java.getDeclaredField("sdkControls").apply { isAccessible = true }.get(StarSdkAppProxy.sdkApi)
        return controls.javaClass.getDeclaredField("timer").apply { isAccessible = true }.get(controls)
    }

    /** An object of this type in AppsFlyer's objects (what it keeps is not reachable otherwise). */
    fun <T> findInAppsFlyer(type: Class<T>): T {
        // Searches breadth first, up to five levels deep, through instance fields that are not
        // primitive. It follows only objects of the type or of a com.appsflyer class, and identity
        // hashes stop it from visiting an object twice.
        val seen = HashSet<Int>()
        var level = listOf<Any>(AppsFlyerLib.getInstance())
        repeat(5) {
            level = level.filter { seen.add(System.identityHashCode(it)) }.flatMap { node ->
                generateSequence<Class<*>>(node.javaClass) { it.superclass }.flatMap { it.declaredFields.asSequence() }
                    .filter { !Modifier.isStatic(it.modifiers) && !it.type.isPrimitive }
                    .mapNotNull { runCatching { it.isAccessible = true; it.get(node) }.getOrNull() }
                    .filter { type.isInstance(it) || it.javaClass.name.startsWith("com.appsflyer") }.toList()
            }
            level.firstOrNull { type.isInstance(it) }?.let { return type.cast(it) }
        }
        throw AssertionError("no ${type.name} in AppsFlyer")
    }

    /** Runs the main looper for millis, then returns every answer that came. */
    fun drain(millis: Long = 500): List<Pair<String, Map<String, Any?>>> {
        // Waits the whole time even if answers come early, so a test can check that nothing was
        // sent.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(10)
        }
        return generateSequence { answers.poll() }.toList()
    }
}
