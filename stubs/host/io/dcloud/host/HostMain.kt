// Stand-in for the uni-app host running the plug-in (Robolectric is the Android system here): it
// starts the plug-in's API server, the app (whose start runs the registered hook class) and the host
// activity (whose create task creates the registered module), then reads JS calls from standard
// input, one a line, "methodName {json params}", and hands each to the module as the JS side does:
// a method the module marks @UniJSMethod by that name (googlePay, log), else starSdkApi(methodName,
// params, callback). Every callback answer and global event is printed as one JSON line. A line
// "@push {json}" delivers a push message ({"messageId", "data"}) as the push service does. There is
// no screen here: an activity started for a result (e.g. a sign-in page) answers RESULT_CANCELED.
// End of input ends it, once no answer has come for two seconds.
package io.dcloud.host

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.os.Environment
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializerFeature
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import io.dcloud.AppActivity
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import java.io.File
import java.lang.management.ManagementFactory
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class HostMain {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(HostMain::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }

        private const val END = "\u0000end"
    }

    @Volatile
    private var lastAnswer = 0L

    private fun print(kind: String, name: String, data: Any?) {
        val line = JSON.toJSONString(JSONObject().fluentPut(kind, name).fluentPut("data", data), SerializerFeature.WriteMapNullValue)
        synchronized(this) { println(line) }
        lastAnswer = System.currentTimeMillis()
    }

    /** The machine's own memory and storage figures, as the device's. */
    private fun realFigures() {
        val os = ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean
        val activityManager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)
        shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            totalMem = os.totalMemorySize
            availMem = os.freeMemorySize
        })
        val disk = File(".").absoluteFile
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (disk.totalSpace / 4096).toInt(),
            (disk.freeSpace / 4096).toInt(), (disk.usableSpace / 4096).toInt())
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val server = ApiServer.forConfig(app).start()
        realFigures()
        UniSDKInstance.jsSide = UniSDKInstance.GlobalEventListener { name, params -> print("event", name, params) }
        val controller = Robolectric.buildActivity(AppActivity::class.java, Intent().putExtra("appid", "__UNI__HOST")).setup()
        val activity = controller.get()
        val module = activity.modules.values.first()
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { lines.put(it) }
            lines.put(END)
        }
        val looper = shadowOf(Looper.getMainLooper())
        var ended = false
        while (!ended || System.currentTimeMillis() - lastAnswer < 2000) {
            val line = lines.poll(20, TimeUnit.MILLISECONDS)?.trim()
            if (line == END) {
                ended = true
                lastAnswer = maxOf(lastAnswer, System.currentTimeMillis())
            } else if (!line.isNullOrEmpty()) {
                try {
                    call(module, line)
                } catch (e: Exception) {
                    print("error", line, e.cause?.toString() ?: e.toString())
                }
            }
            looper.idle()
            shadowOf(activity).nextStartedActivityForResult?.let {
                shadowOf(activity).receiveResult(it.intent, Activity.RESULT_CANCELED, null)
            }
        }
        controller.pause().stop().destroy()
        server.stop()
    }

    private fun call(module: Any, line: String) {
        val name = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        if (name == "@push") {
            val push = JSON.parseObject(rest)
            val data = push.getJSONObject("data")?.mapValues { it.value.toString() } ?: emptyMap()
            FirebaseMessaging.getInstance().deliver(RemoteMessage(push.getString("messageId"), data))
            return
        }
        // As on the JS side, a callback answered with invoke is dropped: later answers to it are lost.
        val callback = object : UniJSCallback {
            private var dropped = false

            override fun invoke(data: Any?) {
                if (!dropped) print("callback", name, data)
                dropped = true
            }

            override fun invokeAndKeepAlive(data: Any?) {
                if (!dropped) print("callback", name, data)
            }
        }
        val own = module.javaClass.methods.firstOrNull { it.name == name && it.isAnnotationPresent(UniJSMethod::class.java) }
        val method = own ?: module.javaClass.getMethod("starSdkApi", String::class.java, JSONObject::class.java, UniJSCallback::class.java)
        val params = if (rest.startsWith("{")) JSON.parseObject(rest) else null
        val args = if (own == null) arrayOf(name, params, callback) else own.parameterTypes.map {
            when (it) {
                JSONObject::class.java -> params
                UniJSCallback::class.java -> callback
                else -> if (rest.startsWith("\"")) JSON.parse(rest) else rest
            }
        }.toTypedArray()
        method.invoke(module, *args)
    }
}
