/*
 * Hooks uni-app process creation so that both main and sub processes run init. Init records the
 * package name and Application, then initialises the shared, lazily created StarSdkApi.
 */
package com.star.sdk.uni

import android.app.Application
import com.star.sdk.net.tools.NConstant
import com.star.sdk.uni.tools.WCommonUtil
import io.dcloud.feature.uniapp.UniAppHookProxy

class StarSdkAppProxy : UniAppHookProxy {

    companion object{
        var application: Application? = null
        val sdkApi : StarSdkApi by lazy {
            StarSdkApi()
        }
    }

    override fun onCreate(application: Application) {
        init(application)
    }

    override fun onSubProcessCreate(application: Application) {
        init(application)
    }

    private fun init(context: Application?){
        WCommonUtil.wLogD("StarSdk-插件初始化--application:$context>>packageName:${context?.packageName}")
        // For a null context it logs and then returns without changing any state.
        context ?: return
        NConstant.packageName = context.packageName
        application = context
        sdkApi.init(context)
    }

}
