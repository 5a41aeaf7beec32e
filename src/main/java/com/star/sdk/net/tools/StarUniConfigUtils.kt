/*
 * Loads the client configuration from the StarUniConfig.json asset: readAssetFile reads the whole
 * file as UTF-8 text, and getClientConfig parses that text with Gson into a StarUniConfigBean.
 * Every failure path returns null rather than throwing: a missing or unreadable asset, empty text,
 * text not starting with '{', or a parse exception.
 */
package com.star.sdk.net.tools

import android.content.Context
import android.text.TextUtils

import com.google.gson.Gson
import com.star.sdk.net.beans.StarUniConfigBean
import com.star.sdk.net.net.okLogD
import com.star.sdk.net.net.okLogE

import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * 客户端配置（仅支持assets）
 * */
object StarUniConfigUtils {

    private val gson by lazy { Gson() }

    /**
     * 获取客户端配置
     * */
    fun getClientConfig(context: Context): StarUniConfigBean? {
        val content = readAssetFile(context,"StarUniConfig.json")
        "客户端配置内容--content：$content".okLogD()
        // Only the first character is checked, so text with whitespace before the '{' is returned
        // as null without being parsed.
        return if (!TextUtils.isEmpty(content) && content!!.startsWith("{")) {
            try {
                gson.fromJson(content, StarUniConfigBean::class.java)
            } catch (ex: Exception) {
                "getClientConfig--异常：${ex.stackTraceToString()}".okLogE(isForce = true)
                null
            }
        } else {
            null
        }
    }

    private fun readAssetFile(context: Context,fileName: String): String? {
        try {
            // 打开assets文件
            context.assets.open(fileName).use { inputStream ->
                val bufferedReader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
                // Returning from inside use still closes the asset stream.
                return bufferedReader.readText()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            "getClientConfig-readAssetFile--异常：${e.stackTraceToString()}".okLogE(isForce = true)
            return null
        }
    }
}
