/*
 * Checks the OkHttp client that ApiClient.getRetrofit builds, using throwaway local HTTP servers
 * called lines. Each line answers every request with one fixed status and records the body and
 * headers in seen. The tests put line addresses into the global NConstant.BASE_URLS and send a
 * small JSON POST. They then check the response code, how many requests reached any line, the
 * common headers, the Sign value as recomputed by ApiServer.expectedSign, and how BASE_URLS was
 * reordered. stopLines runs after each test and resets the shared NConstant state.
 */
package com.star.sdk.uni

import com.alibaba.fastjson.JSON
import com.star.sdk.net.tools.NConstant
import com.star.sdk.network.listener.MultilineMonitoringListener
import com.star.sdk.network.net.ApiClient
import com.sun.net.httpserver.HttpServer
import io.dcloud.host.ApiServer
import java.net.InetSocketAddress
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class NetworkTest : HostHarness() {
    /**
     * Holds every server started by line(), so that stopLines can stop each one after the test.
     */
    private val lines = mutableListOf<HttpServer>()
    /**
     * Gets one entry per request that any line receives. The entry is the body text paired with
     * the request headers.
     */
    private val seen = mutableListOf<Pair<String, Map<String, List<String>>>>()

    /** A local line that answers every request with this status and records it. */
    private fun line(status: Int): String {
        // Port 0 lets the system choose a free port. It is read back for the returned URL, so one
        // test can run several lines at once.
        val line = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        line.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            // The handler runs on the server's dispatcher thread, not the test thread, so
            // additions are made under the list's lock.
            synchronized(seen) { seen.add(body to exchange.requestHeaders.toMap()) }
            // A response length of 0 makes HttpServer send a chunked body of unknown length.
            exchange.sendResponseHeaders(status, 0)
            exchange.responseBody.use { it.write("status $status".toByteArray()) }
        }
        lines.add(line.apply { start() })
        return "http://localhost:${line.address.port}/"
    }

    @After
    fun stopLines() {
        lines.forEach { it.stop(0) }
        // BASE_URLS and the environment type are process-wide, and these tests reorder them.
        // Resetting both keeps a reordered list out of the next test.
        NConstant.BASE_URLS = arrayOf()
        NConstant.updateEnvironmentType(0)
    }

    /**
     * Casting callFactory to OkHttpClient lets raw requests go through the same interceptors that
     * Retrofit calls use.
     */
    private fun client(listener: MultilineMonitoringListener? = null, ext: Interceptor? = null) =
        ApiClient.getRetrofit(0, listener, ext).callFactory() as OkHttpClient

    /**
     * With a null tag the request stays untagged. Only taggedRequestsDoNotSwitchLines passes one.
     */
    private fun post(url: String, tag: String? = null) =
        Request.Builder().url(url).tag(tag).post("""{"a":1}""".toRequestBody("application/json".toMediaType())).build()

    @Test
    fun requestsCarryTheCommonHeadersAndFailOverToTheNextLine() {
        NConstant.TOKEN = "t1"
        val broken = line(500)
        val working = line(200)
        NConstant.BASE_URLS = arrayOf(broken, working)
        val switched = mutableListOf<Int>()
        val response = client(object : MultilineMonitoringListener {
            override fun onMultilineMonitoringBack(route: Int) { switched.add(route) }
        }).newCall(post(broken + "api/x")).execute()
        assertEquals(200, response.code)
        assertEquals(2, seen.size)
        // Index 1 is the resent request, so these are the headers the client sent after switching
        // lines.
        val (body, headers) = seen[1]
        assertEquals(listOf("t1"), headers["Token"])
        assertEquals(listOf("android"), headers["Xh-os"])
        assertEquals(ApiServer.expectedSign(headers, body), headers["Sign"]!!.single())
        // After the switch, the working line is expected first and the broken one second, BASE_URL
        // follows it, and the listener hears route 0 exactly once.
        assertArrayEquals(arrayOf(working, broken), NConstant.BASE_URLS)
        assertEquals(working, NConstant.BASE_URL)
        assertEquals(listOf(0), switched)
    }

    @Test
    fun aSuccessOnTheThirdLineMovesItFirstAndKeepsTheOrder() {
        val a = line(500)
        val b = line(503)
        val c = line(200)
        NConstant.BASE_URLS = arrayOf(a, b, c)
        assertEquals(200, client().newCall(post(b + "x")).execute().code)
        // The list [a, b, c] becomes [c, a, b]. The line that answered 200 moves to the front and
        // the failed ones keep their relative order, even though the request named b.
        assertArrayEquals(arrayOf(c, a, b), NConstant.BASE_URLS)
    }

    @Test
    fun taggedRequestsDoNotSwitchLines() {
        val broken = line(500)
        NConstant.BASE_URLS = arrayOf(broken, line(200))
        // With this tag the 500 comes back unchanged and only one request arrives, so no other
        // line was tried.
        assertEquals(500, client().newCall(post(broken + "x", "tagDisablingRouteSwitchover")).execute().code)
        assertEquals(1, seen.size)
    }

    @Test
    fun theSignCoversTheBody() {
        NConstant.TOKEN = "t1"
        // The verify address is served by ApiServer, which answers 40003 when the Sign header does
        // not match the body it received.
        val verify = NConstant.configBean!!.addressConfig.googleVerify
        fun code(client: OkHttpClient) = JSON.parseObject(client.newCall(post(verify)).execute().body!!.string()).getIntValue("code")
        // The body {"a":1} lacks product_id, so ApiServer answers 40002 here. Only the absence of
        // 40003 matters.
        assertNotEquals(40003, code(client()))
        val tamper = Interceptor { chain ->
            chain.proceed(chain.request().newBuilder().post("""{"a":2}""".toRequestBody("application/json".toMediaType())).build())
        }
        // The expected 40003 means the tamper interceptor, passed as ext, swaps in {"a":2} after
        // the Sign for {"a":1} was set.
        assertEquals(40003, code(client(ext = tamper)))
    }
}
