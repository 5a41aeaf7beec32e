package com.star.sdk.uni.tools

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.widget.Toast

import com.star.sdk.net.tools.NConstant
import com.star.sdk.uni.StarSdkAppProxy

import java.security.MessageDigest

object WCommonUtil {



    /**
     * 日志打印
     */
    @Synchronized
    fun String.wLogD(tag: String = "STAR_LOG_D", isShow: Boolean = NConstant.isDeBug, isError: Boolean = false) {
        // Whether this prints follows the debug flag by default. Passing isShow = true forces the
        // line out; isError prints it at error level.
        if (isShow) {
            if (isError) Log.e(tag, this) else Log.d(tag, this)
        }
    }

    /**
     * 日志打印：isShow 为空时跟随调试开关；isShowToast 同时用 Toast 显示
     */
    fun wLogD(msg: String, isShow: Boolean? = null, isShowToast: Boolean = false) {
        msg.wLogD(isShow = isShow ?: NConstant.isDeBug)
        val application = StarSdkAppProxy.application
        if (isShowToast && application != null) {
            Handler(Looper.getMainLooper()).post { Toast.makeText(application, msg, Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * 错误日志打印：tag 为空时用默认 tag
     */
    @JvmName("wLogEText")
    fun wLogE(msg: String, tag: String? = null, isShow: Boolean = NConstant.isDeBug) {
        msg.wLogE(tag ?: "STAR_LOG_E", isShow)
    }

    /**
     * 错误日志打印
     */
    @Synchronized
    fun String.wLogE(tag: String = "STAR_LOG_E", isShow: Boolean = NConstant.isDeBug) {
        if (isShow) {
            Log.e(tag, this)
        }
    }


    /**
     * 在AndroidManifest.xml读取元数据信息
     * @param context
     * @param meta_key
     * @return
     */
    fun readMetaDataFromApplication(context: Context, meta_key: String): String? {
        // Stays null when the package lookup fails. A missing key, or no meta-data at all, also
        // yields null, after a setup hint is logged.
        var value: String? = null
        try {
            val info = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            value = info.metaData?.getString(meta_key)
            if (TextUtils.isEmpty(value)) {
                "请在AndroidManifest.xml配置$meta_key，详情请参考接入文档".wLogD()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return value
    }

    /**
     * 获取应用签名的HashKey（SHA摘要的Base64）
     * @param context
     * @return
     */
    fun getHashKey(context: Context): String? {
        try {
            val info = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNATURES
            )
            if (!info.signatures.isNullOrEmpty()) {
                val signature = info.signatures!![0]
                // Only the first signature is hashed. "SHA" resolves to SHA-1, and Base64.DEFAULT
                // appends a line break to the result.
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                val hashKey = Base64.encodeToString(md.digest(), Base64.DEFAULT)
                "获取到HashKey就是秘钥散列：${hashKey}".wLogD(isShow = true)
                return hashKey
            }
        } catch (e: Exception) {
            "获取到HashKey异常：${e}".wLogD(isShow = true)
        }
        // Reached when there is no signature or any step above threw.
        return null
    }
}
