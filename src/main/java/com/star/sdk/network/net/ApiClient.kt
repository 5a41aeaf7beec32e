/*
 * Builds Retrofit instances backed by OkHttp clients that share a 15-second timeout, one Gson
 * converter and an interceptor chain. getRetrofit chooses the base URL from the route and passes
 * the route, listener and extra interceptor on to getOkHttpClient. The lazy retrofit,
 * retrofitOpenGateWay and apiService values are created once on first access, and createApi makes
 * services on the route-0 retrofit.
 */
package com.star.sdk.network.net

import com.google.gson.Gson

import com.star.sdk.network.interceptor.CommonRequestInterceptor
import com.star.sdk.network.interceptor.RetryAndChangeUrlInterceptor
import com.star.sdk.network.listener.MultilineMonitoringListener
import com.star.sdk.net.tools.NConstant
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    /**
     * Seconds, used for the read, write and connect timeouts alike.
     */
    private const val TIME_OUT = 15L

    private val gson: Gson by lazy { Gson() }

    /**
     * 客户端
     */
    private fun getOkHttpClient(
        route: Int = 0,
        isAddInterceptor: Boolean = true,
        listener: MultilineMonitoringListener? = null,
        extInterceptor: Interceptor? = null
    ): OkHttpClient {
        // Each call builds a new client, so clients are not shared between Retrofit instances.
        val builder = OkHttpClient.Builder()
            .readTimeout(TIME_OUT, TimeUnit.SECONDS)
            .writeTimeout(TIME_OUT, TimeUnit.SECONDS)
            .connectTimeout(TIME_OUT, TimeUnit.SECONDS)

        //添加拦截器
        if (isAddInterceptor) {
            //①公共拦截器
            builder.addInterceptor(CommonRequestInterceptor())
            //②错误重连拦截器
            builder.addInterceptor(RetryAndChangeUrlInterceptor(route, listener))
            //③外部拦截器
            extInterceptor?.let { interceptor ->
                builder.addInterceptor(interceptor)
            }
        }

        //Log控制台拦截器(放到最后)
        if (NConstant.isDeBug) {
            // Added only in debug builds and after the other interceptors, so it logs requests as
            // the earlier ones changed them, with full bodies at BODY level.
            val interceptor = HttpLoggingInterceptor()
            interceptor.level = HttpLoggingInterceptor.Level.BODY
            builder.addInterceptor(interceptor)
        }
        return builder.build()
    }

    /**
     * 主要的接口
     */
    val retrofit: Retrofit by lazy {
        getRetrofit()
    }

    /**
     * 开放的接口
     */
    val retrofitOpenGateWay: Retrofit by lazy {
        // Route 1 selects OPEN_GATEWAY_BASE_URL.
        getRetrofit(1)
    }

    /**
     * Tied to the route-0 retrofit, so it never calls the open gateway.
     */
    val apiService: NetWorkApi by lazy {
        retrofit.create(NetWorkApi::class.java)
    }

    /**
     * 指定route的地址
     */
    fun getRetrofit(
        route: Int = 0,
        listener: MultilineMonitoringListener? = null,
        extInterceptor: Interceptor? = null
    ): Retrofit{
        // Only route 0 uses BASE_URL, and any other value, such as 2, falls back to the open
        // gateway URL.
        return Retrofit.Builder()
            .baseUrl(if (route == 0) NConstant.BASE_URL else NConstant.OPEN_GATEWAY_BASE_URL)
            .client(getOkHttpClient(
                route,
                listener = listener,
                extInterceptor = extInterceptor
            ))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }

    /**
     * 创建一个服务api接口
     */
    inline fun <reified T> createApi(): T = retrofit.create(T::class.java)
}
