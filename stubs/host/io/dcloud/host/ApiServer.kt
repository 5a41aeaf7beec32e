// Stand-in for the plug-in's API server, on this machine: it answers the addresses of the app's
// StarUniConfig.json (google verify and upload pre-sign) and the PUT address it hands out, checks
// the Sign header of each API request, and keeps what it was sent (verified orders, uploaded files).
package io.dcloud.host

import android.content.Context
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class ApiServer(val port: Int) {
    /** Verified orders by purchase token: the verify request's fields. */
    val orders = ConcurrentHashMap<String, JSONObject>()

    /** Uploaded files by file_id. */
    val files = ConcurrentHashMap<String, ByteArray>()

    /** Pre-signed uploads not yet made: file_id to its pre-sign request. */
    private val preSigned = ConcurrentHashMap<String, JSONObject>()
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)

    companion object {
        /** The server on the port of the dev base URL in the app's StarUniConfig.json. */
        fun forConfig(context: Context): ApiServer {
            val config = JSON.parseObject(context.assets.open("StarUniConfig.json").use { String(it.readBytes()) })
            val base = URI(config.getJSONObject("baseUrlConfig").getString("dev"))
            val addresses = config.getJSONObject("addressConfig")
            return ApiServer(base.port).apply {
                route(base.resolve(addresses.getString("googleVerify")).path, ::verify)
                route(base.resolve(addresses.getString("uploadPreSign")).path, ::preSign)
            }
        }

        private val signedHeaders = listOf("key", "request-id", "sign-version", "token", "xh-auth-token", "xh-os", "xh-sdk-version", "xh-source")

        /** The Sign the request should carry: see SignUtil (Sign-Version 3.0.1). */
        fun expectedSign(headers: Map<String, List<String>>, body: String): String {
            val lower = headers.entries.associate { it.key.lowercase() to it.value.last() }
            val text = (signedHeaders.filter { it in lower }.map { "$it=${lower[it]}" } + body).joinToString("&")
            return MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
        }
    }

    init {
        server.createContext("/upload/") { exchange -> upload(exchange) }
    }

    private fun route(path: String, handler: (HttpExchange, JSONObject) -> JSONObject) {
        server.createContext(path) { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val answer = when {
                exchange.requestMethod != "POST" -> answer(40005, "POST only")
                exchange.requestHeaders.getFirst("Sign") != expectedSign(exchange.requestHeaders, body) -> answer(40003, "bad Sign")
                else -> runCatching { JSON.parseObject(body) }.getOrNull()?.let { handler(exchange, it) } ?: answer(40002, "body is not JSON")
            }
            reply(exchange, 200, answer.toJSONString().toByteArray())
        }
    }

    private fun answer(code: Int, msg: String, data: Any? = null) =
        JSONObject().fluentPut("code", code).fluentPut("msg", msg).fluentPut("data", data)

    private fun reply(exchange: HttpExchange, status: Int, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** 10000 for a new valid purchase, 80045 for one verified before. */
    private fun verify(exchange: HttpExchange, request: JSONObject): JSONObject {
        if (exchange.requestHeaders.getFirst("Token").isNullOrEmpty()) return answer(40001, "Token required")
        val missing = listOf("product_id", "purchase_token", "receipt").filter { request.getString(it).isNullOrEmpty() }
        if (missing.isNotEmpty()) return answer(40002, "missing $missing")
        val receipt = runCatching { JSON.parseObject(request.getString("receipt")) }.getOrNull()
            ?: return answer(80001, "receipt is not JSON")
        if (receipt.getString("productId") != request.getString("product_id") ||
            receipt.getString("purchaseToken") != request.getString("purchase_token") ||
            receipt.getString("packageName") != request.getString("package_name")
        ) return answer(80002, "receipt does not match the request")
        val token = request.getString("purchase_token")
        if (orders.putIfAbsent(token, request) != null) return answer(80045, "order already verified")
        return answer(10000, "", JSONObject().fluentPut("sys_order_id", request.getString("sys_order_id")).fluentPut("product_id", request.getString("product_id")))
    }

    private fun preSign(exchange: HttpExchange, request: JSONObject): JSONObject {
        if (request.getString("file_name").isNullOrEmpty() || request.getString("content_type").isNullOrEmpty()) {
            return answer(40002, "file_name and content_type required")
        }
        val fileId = UUID.randomUUID().toString()
        preSigned[fileId] = request
        return answer(10000, "", JSONObject().fluentPut("file_id", fileId)
            .fluentPut("pre_sign", "http://localhost:$port/upload/$fileId")
            .fluentPut("url", "http://localhost:$port/files/$fileId"))
    }

    /** PUT of a pre-signed upload: its content type and size must be those it was signed for. */
    private fun upload(exchange: HttpExchange) {
        val fileId = exchange.requestURI.path.removePrefix("/upload/")
        val signed = preSigned[fileId]
        val bytes = exchange.requestBody.readBytes()
        val status = when {
            exchange.requestMethod != "PUT" -> 405
            signed == null -> 404
            exchange.requestHeaders.getFirst("Content-Type")?.startsWith(signed.getString("content_type")) != true -> 400
            signed.getLong("file_size") != bytes.size.toLong() -> 400
            else -> 200.also { files[fileId] = bytes; preSigned.remove(fileId) }
        }
        reply(exchange, status, ByteArray(0))
    }

    fun start(): ApiServer = apply { server.start() }

    fun stop() = server.stop(0)
}
