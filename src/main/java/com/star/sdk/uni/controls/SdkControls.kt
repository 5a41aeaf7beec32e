/*
 * SdkControls gives SDK callers one object for checking Google Play purchases, retrying stored
 * checks, picking pictures and uploading files. Building it loads the client config into
 * NConstant, so later view-model requests can use it. Purchase data and stored retry requests both
 * go to the shared SdkViewModel. Picture and upload results come back only through the
 * StarSdkListener set with setSdkListener, so set it first: each call is null-safe, and results
 * sent before it is set are dropped. Both public upload calls use one private upload, which checks
 * the file, fetches a pre-signed address and then uploads.
 */
package com.star.sdk.uni.controls

import android.content.Context
import android.text.TextUtils
import com.android.billingclient.api.Purchase
import com.google.gson.Gson
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.star.sdk.net.tools.NConstant
import com.star.sdk.net.tools.StarUniConfigUtils
import com.star.sdk.uni.bean.GoogleVerifyRequestBean
import com.star.sdk.uni.bean.UploadFileResultBean
import com.star.sdk.uni.bean.UploadImgResult
import com.star.sdk.uni.bean.UploadResultInfoBean
import com.star.sdk.uni.interfaces.StarSdkListener
import com.star.sdk.uni.sqlite.SQLiteDB
import com.star.sdk.uni.tools.MConstant
import com.star.sdk.uni.tools.WCommonUtil.wLogD
import com.star.sdk.uni.tools.pics.OkUploaderFile
import com.star.sdk.uni.tools.pics.StarPictureSelector
import com.star.sdk.uni.tools.pics.StarPictureSelectorConfig
import com.star.sdk.uni.vm.SdkViewModel
import java.io.File
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class SdkControls(val context: Context) {
    /**
     * One lazily built Gson instance, used to log picker results and to parse stored retry
     * requests.
     */
    private val gson: Gson by lazy {
        Gson()
    }

    /**
     * Holds the current retry timer, or null when no retry polling is running.
     */
    private var timer: Timer? = null

    private var sdkListener: StarSdkListener? = null

    fun setSdkListener(sdkListener: StarSdkListener) {
        this.sdkListener = sdkListener
    }

    /**
     * This one view model serves purchase checks, timed retries and upload address requests.
     */
    val sdkViewModel: SdkViewModel by lazy {
        SdkViewModel()
    }

    init {
        // If getClientConfig returns null, NConstant keeps whatever config it already had.
        initConfig()
    }

    private fun initConfig() {
        val clientConfig = StarUniConfigUtils.getClientConfig(context)
        if (clientConfig != null) {
            NConstant.setConfig(clientConfig)
        }
    }

    fun googleVerify(
        purchase: Purchase?,
        isSubs: Boolean,
        mProductId: String?,
        orderId: String?,
        callback: (code: Int?, msg: String?, receipt: String?, responseData: Any?) -> Unit
    ) {
        // With a null purchase the method returns at once, and the callback is never called.
        if (purchase == null) return
        val originalJson = purchase.originalJson
        // The first product is the starting value, and the productId in originalJson replaces it
        // when that JSON parses.
        var productId = purchase.products[0]
        var obfuscatedProfileId: String? = ""
        if (!TextUtils.isEmpty(originalJson)) {
            try {
                val jsonObject = JSONObject(originalJson)
                // optString with a null fallback leaves productId null when the key is missing, so
                // the view-model call falls back to mProductId.
                productId = jsonObject.optString("productId", null)
                if (jsonObject.has("obfuscatedProfileId")) {
                    obfuscatedProfileId = jsonObject.optString("obfuscatedProfileId", "")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        //google 返回当前登录的玩家id
        val accountIdentifiers = purchase.accountIdentifiers
        if (accountIdentifiers != null) {
            obfuscatedProfileId = accountIdentifiers.obfuscatedProfileId
        }
        // For example, a profile id of "" with orderId "A1" gives accountId "A1", while profile
        // "p9" gives "p9".
        val accountId = if (TextUtils.isEmpty(obfuscatedProfileId)) {
            orderId
        } else {
            obfuscatedProfileId
        }
        val mPurchaseToken = purchase.purchaseToken
        // The purchase type goes as 2 for a subscription and 1 for a one-time product.
        sdkViewModel.googleVerify(
            productId ?: mProductId,
            mPurchaseToken,
            if (isSubs) 2 else 1,
            purchase.originalJson,
            accountId,
            callback
        )
    }

    //定时取出本地待重试的验单请求重新验单，没有时停止定时器
    fun startTimerVerifyOrder() {
        // Stopping first keeps a repeated start from leaving an earlier Timer polling alongside
        // the new one.
        stopTimer()
        timer = Timer()
        // The first run comes after 1000 ms and then one every 4000 ms, all on the Timer's own
        // background thread.
        timer?.schedule(object : TimerTask() {
            override fun run() {
                // Catching here keeps a failed query or parse from escaping run(), because that
                // would end the Timer thread and every later retry.
                try {
                    val verifyOrderBean =
                        SQLiteDB.getInstance(context).queryVerifyOrderInfo(MConstant.uid)
                    "${MConstant.uid}-是否需要重试验单：${verifyOrderBean?.rqBean}".wLogD()
                    // Each run checks one stored request for the current MConstant.uid.
                    if (verifyOrderBean?.rqBean != null) {
                        val rqBean = gson.fromJson(
                            verifyOrderBean.rqBean,
                            GoogleVerifyRequestBean::class.java
                        )
                        sdkViewModel.googleVerify(rqBean)
                    } else {
                        // Once nothing is stored for this uid, the timer cancels itself from
                        // inside its own task.
                        stopTimer()
                    }
                } catch (e: Exception) {
                    "重试验单异常：$e".wLogD(isError = true)
                    e.printStackTrace()
                }
            }
        }, 1000, 4000)
    }

    fun stopTimer() {
        if (timer != null) {
            timer?.cancel()
            timer = null
        }
    }

    fun starPictureSelector(context: Context, config: StarPictureSelectorConfig) {
        // The picker is opened inside a GlobalScope coroutine, which is not tied to any screen
        // lifecycle.
        GlobalScope.launch {
            StarPictureSelector.openPhoto(
                context,
                config, object : OnResultCallbackListener<LocalMedia> {
                    override fun onResult(list: java.util.ArrayList<LocalMedia>?) {
                        ("相册-图片选择结果回调" + gson.toJson(list)).wLogD()
                        val fileList = arrayListOf<String>()
                        if(list != null){
                            list.forEach {
                                // The original realPath is used only when neither crop nor
                                // compress is set; in any other case availablePath is used.
                                fileList.add(if(!config.isCorp && !config.isCompress) it.realPath else it.availablePath)
                            }
                        }
                        // A null list still counts as a result and is sent as an empty pathList.
                        sdkListener?.pictureSelectorResult(pathList = fileList)
                    }

                    override fun onCancel() {
                        "图片选择---onCancel".wLogD()
                        // Cancelling the picker is reported as code -1.
                        sdkListener?.pictureSelectorResult(-1, "取消")
                    }

                }
            )
        }
    }

    fun startUpload(
        category: Int = 2,
        pathList: Array<Any>
    ) {
        // An empty array is reported as code -4 and nothing is uploaded.
        if (pathList.isEmpty()) {
            sdkListener?.fileBatchUploadResult(-4, "pathList不能为空")
            return
        }
        val result = arrayListOf<UploadFileResultBean>()
        // The failed count and the result list change only inside synchronized(result).
        var failedNumber = 0
        val count = pathList.size
        for (i in 0 until count) {
            startUpload(
                category,
                pathList[i].toString()
            ) {
                // Uploads finish in any order, on several threads: the summary goes out once all have.
                synchronized(result) {
                    when (it) {
                        is UploadImgResult.Failed -> {
                            failedNumber++
                            val bean = UploadFileResultBean(
                                code = it.code,
                                msg = it.msg,
                                uploadInfo = UploadResultInfoBean(
                                    locPath = it.locPath
                                )
                            )
                            result.add(bean)
                            "图片上传失败：$bean".wLogD()
                        }
                        is UploadImgResult.Success -> {
                            val bean = UploadFileResultBean(
                                uploadInfo = UploadResultInfoBean(
                                    file_id = it.bean?.file_id,
                                    locPath = it.locPath
                                )
                            )
                            result.add(bean)
                            "图片上传成功：$bean".wLogD()
                        }
                    }
                    // The summary goes out when the collected entries reach count, so result
                    // follows finish order, not pathList order. For example, three paths with one
                    // failure give code 1, and three successes give 10000.
                    if (result.size == count) {
                        "完成图片上传--failedNumber：$failedNumber".wLogD()
                        sdkListener?.fileBatchUploadResult(
                            code = if (failedNumber > 0) failedNumber else 10000,
                            result = result
                        )
                    }
                }
            }
        }
    }

    fun startUpload(
        category: Int = 2,
        filePath: String
    ) {
        // This single-file version reports each outcome on its own through fileUploadResult.
        startUpload(category, filePath) {
            when (it) {
                is UploadImgResult.Failed -> {
                    "单-图片上传失败-code：${it.code}\nmsg:${it.msg}".wLogD()
                    sdkListener?.fileUploadResult(
                        code = it.code,
                        msg = it.msg,
                        result = UploadResultInfoBean(
                            locPath = it.locPath
                        )
                    )
                }
                is UploadImgResult.Success -> {
                    "单-图片上传成功：${it.locPath}".wLogD()
                    sdkListener?.fileUploadResult(
                        result = UploadResultInfoBean(
                            file_id = it.bean?.file_id,
                            locPath = it.locPath
                        )
                    )
                }
            }
        }
    }

    private fun startUpload(
        category: Int = 2, filePath: String,
        callback: (it: UploadImgResult) -> Unit
    ) {
        val file = File(filePath)
        // A missing file fails with -1 before any network request is made.
        if (file.exists().not()) {
            "此文件不存在 path:${file.absolutePath}".wLogD()
            callback.invoke(UploadImgResult.Failed(-1, "文件不存在", filePath))
            return
        }
        // Uploading takes two steps: the view model supplies a pre-signed address, and then
        // OkUploaderFile sends the file there with the mediaType it returned.
        sdkViewModel.getUpLoadUrl(category, file) { code, msg, bean ->
            "获取图片上传地址结果返回-code:$code\nmsg:$msg\nbean:$bean".wLogD()
            if (bean != null) {
                OkUploaderFile.uploadFile(
                    bean.pre_sign,
                    filePath,
                    bean.mediaType
                ) { codeU, msgU ->
                    "图片上传结果返回-code:$codeU\nmsg:$msgU".wLogD()
                    // Only an upload code of exactly 0 counts as success.
                    if (codeU != 0) {
                        callback.invoke(UploadImgResult.Failed(codeU, msgU, filePath))
                    } else {
                        callback.invoke(
                            UploadImgResult.Success(bean, filePath)
                        )
                    }
                }
            } else {
                // With no bean, the code and msg from the view model are passed straight on as the
                // failure.
                callback.invoke(UploadImgResult.Failed(code, msg, filePath))
            }
        }
    }
}
