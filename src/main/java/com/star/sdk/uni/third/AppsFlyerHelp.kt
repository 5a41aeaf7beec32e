/*
 * Wraps the AppsFlyer SDK behind a process-wide instance. initAf reads the dev key from
 * application metadata, then registers an attribution listener, initialises the SDK and starts it.
 * Attribution callbacks only write logs, and getDeepLink reports any deep_link_value found in
 * conversion data. subscribeForDeepLink hands found deep links to the caller. initAf must run with
 * a non-null context and a configured key, or the SDK is never started.
 */
package com.star.sdk.uni.third

import android.content.Context
import android.text.TextUtils
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.deeplink.DeepLink
import com.appsflyer.deeplink.DeepLinkResult
import com.star.sdk.uni.tools.WCommonUtil

internal class AppsFlyerHelp {
    private var context: Context? = null

    companion object {
        private var instance: AppsFlyerHelp? = null

        /**
         * Synchronized so that concurrent first calls cannot each create an instance; every later
         * call returns the same one.
         */
        @Synchronized
        fun getInstance(): AppsFlyerHelp {
            if (null == instance) {
                instance = AppsFlyerHelp()
            }
            return instance!!
        }
    }

    fun initAf(context: Context?) {
        this.context = context
        // A null context stops here before anything is registered, so AppsFlyer stays
        // uninitialised.
        if (null == context) {
            return
        }
        val conversionListener = object : AppsFlyerConversionListener {
            /**
             * Receive attribution data from AppsFlyer's servers.
             */
            override fun onConversionDataSuccess(conversionData: Map<String, Any>) {
                for (attrName in conversionData.keys) {
                    WCommonUtil.wLogD(
                        "AppsFlyer--onConversionDataSuccess--attribute: " + attrName + " = " + conversionData[attrName]
                    )
                }
                getDeepLink(conversionData)
            }

            // Error returned from AppsFlyer's server
            override fun onConversionDataFail(errorMessage: String) {
                WCommonUtil.wLogD("AppsFlyer--onConversionDataFail--error getting conversion data: $errorMessage")
            }

            override fun onAppOpenAttribution(conversionData: Map<String, String>) {
                for (attrName in conversionData.keys) {
                    WCommonUtil.wLogD("AppsFlyer--onAppOpenAttribution--attribute: " + attrName + " = " + conversionData[attrName])
                }
            }

            // Error returned from AppsFlyer's server
            override fun onAttributionFailure(errorMessage: String) {
                WCommonUtil.wLogD("AppsFlyer--onAttributionFailure--error onAttributionFailure : $errorMessage")
            }
        }

        val afDevKey = WCommonUtil.readMetaDataFromApplication(context, "STAR_SDK_AF_DEV_KEY")
        WCommonUtil.wLogD("AppsFlyer--afDevKey：$afDevKey")
        // An empty or missing key returns before init, leaving the listener unregistered and no
        // attribution reported.
        if (TextUtils.isEmpty(afDevKey)) {
            WCommonUtil.wLogD("请先配置AF_APP_ID")
            return
        }
        AppsFlyerLib.getInstance().setHost("", "appsflyersdk.com")
        // init registers the key and listener and must come before start, which begins tracking
        // for this context.
        AppsFlyerLib.getInstance().init(afDevKey!!, conversionListener, context)
        AppsFlyerLib.getInstance().start(context)
        //打开 日志模式会在控制台输出特殊日志，开发阶段开启
        AppsFlyerLib.getInstance().setDebugLog(false)
    }

    private fun getDeepLink(conversionDataMap: Map<String, Any>) {
        // Only logs; the value and the first-launch flag are not passed anywhere else.
        if (conversionDataMap.containsKey("deep_link_value")) {
            WCommonUtil.wLogD(
                "获取到deep_link_value:" + conversionDataMap["deep_link_value"] +
                        "\nis_first_launch:" + conversionDataMap["is_first_launch"]
            )
        }
    }

    fun subscribeForDeepLink(callback: (DeepLink) -> Unit) {
        WCommonUtil.wLogD("AppsFlyer--准备执行subscribeForDeepLink")
        // The SDK may call this lambda later. The caller's callback runs only for a FOUND status
        // with a non-null link, and every other status is only logged.
        AppsFlyerLib.getInstance().subscribeForDeepLink { result ->
            val status = result.status
            WCommonUtil.wLogD("AppsFlyer-subscribeForDeepLink--$status")
            if (DeepLinkResult.Status.FOUND == status) {
                val deepLink = result.deepLink
                WCommonUtil.wLogD("AppsFlyer-onDeepLinking--$deepLink")
                if (deepLink != null) {
                    callback.invoke(deepLink)
                }
            }
        }
    }
}
