/*
 * Forwards analytics events to Firebase Analytics and AppsFlyer through one shared instance, and
 * reads the AppsFlyer device id. init must run with a non-null context before fireBaseEvent,
 * otherwise Firebase events are dropped without error.
 */
package com.star.sdk.uni.third

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import com.star.sdk.uni.tools.WCommonUtil
import org.json.JSONObject

internal class EventDot {

    private var firebaseAnalytics: FirebaseAnalytics? = null

    companion object {
        private var instance: EventDot? = null

        @Synchronized
        fun getInstance(): EventDot {
            if (null == instance) {
                instance = EventDot()
            }
            return instance!!
        }
    }

    fun init(context: Context?) {
        if (null != context) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        }
    }

    /**
     * Parses params as a flat JSON object into Bundle entries; for example {"level":3,"ok":true}
     * becomes the strings "3" and "true". Malformed JSON throws inside the try, so the event is
     * not logged and a log with isShowToast set reports it.
     */
    fun fireBaseEvent(eventName: String, params: String?) {
        try {
            val bundle = Bundle()
            if (!TextUtils.isEmpty(params)) {
                val jsonObject = JSONObject(params)
                val keys = jsonObject.keys()
                while (keys.hasNext()) {
                    val name = keys.next()
                    val value = jsonObject[name]
                    if (value is Parcelable) {
                        bundle.putParcelable(name, value)
                    } else {
                        bundle.putString(name, value.toString())
                    }
                }
            }
            // This is null when init was never given a context, in which case nothing is sent.
            firebaseAnalytics?.logEvent(eventName, bundle)
        } catch (e: Exception) {
            WCommonUtil.wLogD("fireBaseEvent异常eventName：${eventName}\nparams:${params}", isShowToast = true)
            e.printStackTrace()
        }
    }

    fun afLogEvent(context: Context?, eventName: String?, eventValues: Map<String, Any>?) {
        AppsFlyerLib.getInstance().logEvent(context, eventName, eventValues)
    }

    fun getAppsFlyerId(context: Context?): String? {
        var afId: String? = null
        // Returns null for a null context instead of querying AppsFlyer.
        if (null != context) {
            afId = AppsFlyerLib.getInstance().getAppsFlyerUID(context)
        }
        return afId
    }
}
