/*
 * OkHttp interceptor that sends a request over a list of interchangeable base URLs and moves to
 * the next line after an unsuccessful response or a socket timeout. Whichever line succeeds is
 * promoted to the front of the shared list in NConstant. Each intercept call reloads the list
 * chosen by route and sets retryCount to its size, and the helpers read these fields rather than
 * parameters. doRequest wraps every attempt in a 20-second main-thread timer that cancels the
 * whole call, and it hands successes to isFirstLine, which reorders the list and notifies the
 * listener. switchServer and getFirstLine rewrite URLs by swapping one base prefix for another.
 */
package com.star.sdk.network.interceptor

import android.os.Handler
import android.os.Looper

import com.star.sdk.network.listener.MultilineMonitoringListener
import com.star.sdk.net.net.okLogE
import com.star.sdk.net.tools.NConstant

import java.io.IOException
import java.net.SocketTimeoutException

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * 多线路重试/监控的拦截器。
 *
 * 按 NConstant 配置的线路顺序切换地址，
 * 重试次数与线路数量相同。
 * @property route 0：BASE_URLS；其他：OPEN_GATEWAY_BASE_URLS
 * @property listener 接口回调
 * */
class RetryAndChangeUrlInterceptor(
    private val route: Int,
    private val listener: MultilineMonitoringListener? = null
) : Interceptor {

    // 重试次数
    private var retryCount = 0

    //超时时间（默认超时-单位：毫秒）
    private val delayMillis = 20000L

    //主线程 Handler，用于超时取消请求
    private val handler = Handler(Looper.getMainLooper())

    private var allBaseUrl: Array<String> =
        if (route == 0) NConstant.BASE_URLS else NConstant.OPEN_GATEWAY_BASE_URLS

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        allBaseUrl = if (route == 0) NConstant.BASE_URLS else NConstant.OPEN_GATEWAY_BASE_URLS
        retryCount = allBaseUrl.size
        var request = chain.request()
        "tags:${request.tag()}".okLogE()
        val tag = request.tag()

        var cRqUrl = getFirstLine(request.url.toString())
        var response: Response? = null
        var tryCount = 0
        var exception: Exception? = null
        //开始请求
        try {
            response = doRequest(chain, request, cRqUrl)
            //带有该标记的请求不切换线路
            if (tag != null && tag.toString().contains("tagDisablingRouteSwitchover")) {
                // Tagged requests return the first response whatever its status, with no
                // switching.
                return response
            }

            "拦截器当前请求：url:$cRqUrl\nisSuccessful:$response".okLogE()
        } catch (e: Exception) {
            exception = e
        }

        while (exception == null) {
            try {
                // With N lines there are at most N attempts: for N=3 the lines tried are 0, 1 and
                // 2, and the loop stops when tryCount reaches 2. With 0 or 1 line the loop exits
                // at once, before any modulo runs.
                if (response?.isSuccessful == true || tryCount >= retryCount - 1) break
                cRqUrl = switchServer(cRqUrl, tryCount % allBaseUrl.size, ++tryCount % allBaseUrl.size)
                ">>>拦截器-切换地址：url:$cRqUrl".okLogE()
                request = request.newBuilder().url(cRqUrl).build()
                // The unsuccessful response is released before the next line is asked.
                response?.close()
                response = doRequest(chain, request, cRqUrl)
                "$tryCount>>>拦截器-进入循环：response:$response".okLogE()
            } catch (e: Exception) {
                exception = e
                break
            }
        }
        if (exception == null) {
            return response!!
        }
        val isCancel = chain.call().isCanceled()
        val isSocketTimeoutException = exception is SocketTimeoutException
        ("是否是网络超时主动取消请求（$isCancel）isSocketTimeoutException($isSocketTimeoutException)" +
                "拦截器异常：$exception").okLogE()
        if (exception is SocketTimeoutException && tryCount < retryCount - 1) {
            return timeoutRetry(chain, request, ++tryCount, cRqUrl, exception)
        }
        if (exception is IOException) {
            throw exception
        } else {
            throw IOException(exception)
        }
    }

    /**
     * 超时重试
     *
     * @param lastUrl 每次失败之后的URL
     * @param tryCount 已有次数，即used。最大次数在外面已限定
     * */
    private fun timeoutRetry(
        chain: Interceptor.Chain,
        request: Request,
        tryCount: Int,
        lastUrl: String,
        ex: Exception
    ): Response {
        var tryCount = tryCount
        var lastUrl = lastUrl
        var response: Response
        try {
            // Ends the recursion: once every line has been used, the last exception is rethrown.
            if (tryCount >= retryCount) {
                if (ex is IOException) {
                    throw ex
                } else {
                    throw IOException(ex)
                }
            }
            // Rebuilt from the chain's original request, not from the request parameter, which is
            // only passed along to the next recursion.
            val chainRequest = chain.request()
           "超时重试 拦截器当前请求：lastUrl:${lastUrl}》》》tryCount：${tryCount}".okLogE()
            lastUrl = switchServer(
                lastUrl, (tryCount - 1) % allBaseUrl.size,
                tryCount % allBaseUrl.size
            )
            ">>> 超时重试拦截器-切换地址：newUrl:$lastUrl".okLogE()
            // Whatever status comes back here is returned; an unsuccessful response does not
            // trigger another switch on this path.
            response = doRequest(
                chain,
                chainRequest.newBuilder().url(lastUrl).build(), lastUrl
            )
            "$tryCount>>> 超时重试 拦截器-进入循环：response:$response".okLogE()
        } catch (e: Exception) {
            val isCancel = chain.call().isCanceled()
            "超时重试($isCancel)--$tryCount>$retryCount>拦截器异常：$e".okLogE()
            if (e is SocketTimeoutException && ++tryCount < retryCount) {
                return timeoutRetry(chain, request, tryCount, lastUrl, e)
            } else {
                if (e is IOException) {
                    throw e
                } else {
                    throw IOException(e)
                }
            }
        }
        return response
    }

    /**
     * 发起请求，超时后主动取消
     * */
    @Throws(IOException::class)
    private fun doRequest(chain: Interceptor.Chain, request: Request, cRqUrl: String): Response {
        ">>>拦截器-开始请求".okLogE()
        // Unless it is removed within delayMillis, the main-looper handler cancels the whole call,
        // which also ends any later line switches for it.
        val runnable = Runnable {
            "取消网络请求".okLogE()
            chain.call().cancel()
        }
        "开启超时拦截".okLogE()
        //开启超时拦截
        handler.postDelayed(runnable, delayMillis)
        try {
            val host = request.url.host
            // Accelerate-Host carries the host of the line being tried.
            val nRequest = request.newBuilder().addHeader("Accelerate-Host", host).build()
            val response = chain.proceed(nRequest)
            "成功响应（${response.isSuccessful}）$cRqUrl".okLogE()
            // retryCount is 0 when the list is empty, so nothing is reordered then.
            if (retryCount > 0 && response.isSuccessful) {
                isFirstLine(cRqUrl)
            }

            //移除超时取消任务
            handler.removeCallbacks(runnable)
            return response
        } catch (e: Throwable) {
            //移除超时取消任务
            handler.removeCallbacks(runnable)
            if (e is IOException) {
                throw e
            } else {
                throw IOException(e)
            }
        }
    }

    /**
     * 是否是首选线路
     * */
    private fun isFirstLine(cRqUrl: String) {
        var cIndex = -1
        for (apiUrl in allBaseUrl) {
            if (cRqUrl.startsWith(apiUrl)) {
                cIndex = allBaseUrl.indexOf(apiUrl)
                break
            }
        }
        //不是第一条线路
        if (cIndex > 0) {
            val firstLine = allBaseUrl[cIndex]
            if (route == 0) {
                // For example, [A, B, C] with success on C becomes [C, A, B], and success on B
                // becomes [B, C, A]. The slices come from the current NConstant array, bounded by
                // retryCount from this call's snapshot.
                NConstant.BASE_URL = firstLine
                NConstant.BASE_URLS = arrayOf(firstLine)
                    .plus(NConstant.BASE_URLS.slice((cIndex + 1) until retryCount))
                    .plus(NConstant.BASE_URLS.slice(0 until cIndex))
            } else {
                NConstant.OPEN_GATEWAY_BASE_URL = firstLine
                NConstant.OPEN_GATEWAY_BASE_URLS = arrayOf(firstLine)
                    .plus(NConstant.OPEN_GATEWAY_BASE_URLS.slice((cIndex + 1) until retryCount))
                    .plus(NConstant.OPEN_GATEWAY_BASE_URLS.slice(0 until cIndex))
            }
            //回调切换
            listener?.onMultilineMonitoringBack(route)
        }
        "cIndex:$cIndex<<<是否是第一条线路响应成功".okLogE()
    }

    /**
     * 获取首选线路
     * */
    private fun getFirstLine(cRqUrl: String): String {
        var cIndex = -1
        for (apiUrl in allBaseUrl) {
            if (cRqUrl.startsWith(apiUrl)) {
                cIndex = allBaseUrl.indexOf(apiUrl)
                break
            }
        }
        //不是第一条线路
        if (cIndex < 1) {
            return cRqUrl
        }
        val firstLine: String = allBaseUrl[0]
        val cLine: String = allBaseUrl[cIndex]
        // String.replace swaps every occurrence of the line's prefix, not only the leading one.
        val newUrl = cRqUrl.replace(cLine, firstLine)
        "获取第一条请求newUrl：${newUrl}>>cLine:$cLine>>>firstLine:$firstLine".okLogE()
        return newUrl
    }

    /**
     * 切换地址
     *
     * @param url      All Url
     * @param oldIndex 旧线路
     * @param newIndex 新线路
     * @return targetUrl
     */
    private fun switchServer(url: String, oldIndex: Int, newIndex: Int): String {
        var url = url
        // Indices outside the snapshot leave the URL unchanged, and so does a URL that does not
        // contain the old line.
        if (newIndex < retryCount && oldIndex < retryCount) {
            url = url.replace(allBaseUrl[oldIndex], allBaseUrl[newIndex])
        }
        return url
    }
}
