/*
 * Holds process-wide mutable network settings in one singleton: the app context, device and SDK
 * identifiers, the key and tokens that CommonRequestInterceptor adds as headers, and the base URL
 * lists that RetryAndChangeUrlInterceptor reorders. setConfig copies the three environment URLs
 * from the loaded configuration, and updateEnvironmentType then copies one of them into BASE_URL.
 * setConfig therefore has to run first for the configured addresses to take effect.
 */
package com.star.sdk.net.tools

import android.annotation.SuppressLint
import android.content.Context

import com.star.sdk.net.beans.StarUniConfigBean
import com.star.sdk.net.net.okLogE

object NConstant {
    @SuppressLint("StaticFieldLeak")
    var context: Context? = null
    var DEVICE_ID: String? = null
    var sdkVersion: String? = null
    var packageName: String? = null
    var isDeBug = false
    var configBean: StarUniConfigBean? = null

    // 网络地址
    private var BASE_URL_DEV: String = "https://api.dev.demo-service.example"
    private var BASE_URL_RELEASE =
        "https://api.dev.demo-service.example"
    private var BASE_URL_PRODUCTION = "https://api.demo-service.example"
    var BASE_URL: String = "https://api.dev.demo-service.example"
    var TOKEN = ""

    // 多线路：请求失败时按顺序切换（RetryAndChangeUrlInterceptor），成功的线路排到第一位
    var BASE_URLS: Array<String> = arrayOf()
    /**
     * Takes BASE_URL's value once, when the object is initialised; later assignments to BASE_URL
     * do not reach it.
     */
    var OPEN_GATEWAY_BASE_URL: String = BASE_URL
    var OPEN_GATEWAY_BASE_URLS: Array<String> = arrayOf()

    // 请求头 Key 与 Xh-Auth-Token
    var SIGN_KEY = ""
    var AUTH_TOKEN = ""

    /**
     * 0：开发；1：测试；2：正式
     * */
    var environmentType = 0

    fun setConfig(config: StarUniConfigBean) {
        configBean = config
        BASE_URL_DEV = config.baseUrlConfig.dev
        BASE_URL_RELEASE = config.baseUrlConfig.release
        BASE_URL_PRODUCTION = config.baseUrlConfig.production
    }

    fun updateEnvironmentType(environmentType: Int) {
        NConstant.environmentType = environmentType
        // Only 0 and 1 count as debug; any other value, such as 2 or 5, selects the production URL
        // with isDeBug false.
        isDeBug = environmentType < 2
        BASE_URL = when (environmentType) {
            0 -> {
                BASE_URL_DEV
            }
            1 -> {
                BASE_URL_RELEASE
            }
            else -> {
                BASE_URL_PRODUCTION
            }
        }
        "测试环境为environmentType：${environmentType}>>>${BASE_URL}".okLogE(isForce = true)
    }
}
