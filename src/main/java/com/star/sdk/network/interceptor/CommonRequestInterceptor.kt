/*
 * OkHttp interceptor that stamps each outgoing request with fixed client headers, the key and
 * tokens held in NConstant, a fresh trace id, and a signature. SignUtil computes the signature
 * from the query string for GET or the serialized body for other methods, together with the
 * headers already added. The result is appended as Sign before the request proceeds, and any
 * failure, including one from proceed, reaches the caller as an IOException.
 */
package com.star.sdk.network.interceptor

import android.text.TextUtils

import com.star.sdk.network.http.SignUtil
import com.star.sdk.network.http.TraceIDGenerator
import com.star.sdk.net.net.okLogE
import com.star.sdk.net.tools.NConstant

import java.io.IOException

import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

import okio.Buffer

class CommonRequestInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        try {
            val request = chain.request()
            "请求的tag:${request.tag()}".okLogE()
            val requestId = TraceIDGenerator.generateTraceID()
            val requestBuilder = request.newBuilder().apply {
                addHeader("Sign-Version", "3.0.1")
                addHeader("Xh-Source", "customer")
                addHeader("Xh-Os", "android")
                addHeader("Key", NConstant.SIGN_KEY)
                addHeader("Request-Id", requestId)
                NConstant.sdkVersion?.let {
                    addHeader("Xh-Sdk-Version", it)
                }
                // A Token already set on the request is kept and the global one is not added. The
                // other headers use addHeader, so a same-named header already on the request stays
                // as a second value.
                if (!TextUtils.isEmpty(NConstant.TOKEN) && TextUtils.isEmpty(request.header("Token"))) {
                    addHeader("Token", NConstant.TOKEN)
                }
                if (!TextUtils.isEmpty(NConstant.AUTH_TOKEN)) {
                    addHeader("Xh-Auth-Token", NConstant.AUTH_TOKEN)
                }
            }
            // Built before Sign is added, so the signed header set holds every header above but
            // not Sign itself.
            val signStr = getSignStr(request, requestBuilder.build().headers)
            signStr?.let { requestBuilder.addHeader("Sign", it) }

            return chain.proceed(requestBuilder.build())
        } catch (e: Throwable) {
            "CommonRequestInterceptor>>拦截器异常：$e".okLogE()
            if (e is IOException) {
                throw e
            } else {
                throw IOException(e)
            }
        }
    }

    private fun getSignStr(request: Request, headers: Headers): String? {
        val body = if (request.method == "GET") {
            request.url.encodedQuery //Query参数
        } else {
            bodyToString(request) //body参数
        }
        return SignUtil.getSignStr(body, headers)
    }

    private fun bodyToString(request: Request): String? {
        return try {
            val buffer = Buffer()
            request.body?.writeTo(buffer)
            // A request with no body leaves the buffer empty, so a bodiless non-GET call is signed
            // over an empty string.
            buffer.readUtf8()
        } catch (e: IOException) {
            "获取body参数异常：${e.message}".okLogE(isForce = true)
            null
        }
    }
}
