/*
 * Requests Google purchase verification and presigned upload URLs from server endpoints read from
 * NConstant.configBean's address config. Verification results update the local SQLite order store:
 * success or code 80045 deletes the row keyed by the system order id. In the callback overload,
 * any other failure saves the request as JSON under MConstant.uid. The callback methods report
 * local check failures as -1, -2 or -3, and otherwise pass on the server's code.
 */
package com.star.sdk.uni.vm

import android.text.TextUtils
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.star.sdk.net.net.SUCCESS_CODE
import com.star.sdk.net.net.body
import com.star.sdk.net.net.fetchRequest
import com.star.sdk.net.net.onFailureStatusBean
import com.star.sdk.net.net.onSuccess
import com.star.sdk.net.tools.NConstant
import com.star.sdk.uni.StarSdkAppProxy
import com.star.sdk.uni.bean.GoogleVerifyRequestBean
import com.star.sdk.uni.bean.UploadImageByPreSignRequestBean
import com.star.sdk.uni.bean.UploadImageResponseBean
import com.star.sdk.uni.sqlite.SQLiteDB
import com.star.sdk.uni.tools.MConstant
import java.io.File
import kotlinx.coroutines.launch

class SdkViewModel : BaseViewModel() {

    /**
     * Created on first use; it only serializes the request bean when a failed verification is
     * saved.
     */
    private val gson by lazy { Gson() }

    /**
     * Checks run in order (config, productId, session), so a caller missing several of these gets
     * -3 first. The receipt is passed back in every callback, errors included.
     */
    fun googleVerify(
        productId: String?,
        purchaseToken: String?,
        purchaseType: Int,
        receipt: String,
        sysOrderId: String?,
        callback: (errorCode: Int?, message: String?, receipt: String?, responseData: Any?) -> Unit
    ) {
        val configBean = NConstant.configBean
        if (configBean == null || configBean.addressConfig == null) {
            callback(-3, "请先配置StarUniConfig.json", receipt, null)
            return
        }
        if (TextUtils.isEmpty(productId)) {
            callback(-1, "productId不能为空", receipt, null)
            return
        }
        // Both values are required, and the uid is also the key used when a failed order is saved
        // below.
        if (TextUtils.isEmpty(NConstant.TOKEN) || TextUtils.isEmpty(MConstant.uid)) {
            callback(-2, "请先同步用户信息给SDK", receipt, null)
            return
        }
        val bean = GoogleVerifyRequestBean(
            product_id = productId,
            purchase_token = purchaseToken,
            purchase_type = purchaseType,
            receipt = receipt,
            sys_order_id = sysOrderId
        )
        // The non-null assertion on configBean relies on the check at the top of the method.
        launch {
            val allResponse = fetchRequest {
                netWorkApi.googleVerify(
                    NConstant.configBean!!.addressConfig.googleVerify,
                    bean.body(true)
                )
            }

            allResponse.onSuccess {
                SQLiteDB.getInstance(StarSdkAppProxy.application).deleteByContent(sysOrderId)
                // The order's stored row is removed before the success code is passed on.
                callback.invoke(SUCCESS_CODE, null, receipt, it)
            }.onFailureStatusBean {
                // Code 80045 is handled like success for storage: the row is deleted, not saved.
                // Any other failure, including a null status bean, stores the bean's JSON under
                // the uid and sysOrderId.
                if (it?.code == 80045) {
                    SQLiteDB.getInstance(StarSdkAppProxy.application).deleteByContent(sysOrderId)
                } else {
                    SQLiteDB.getInstance(StarSdkAppProxy.application)
                        .saveVerifyOrderInfo(MConstant.uid, sysOrderId, gson.toJson(bean))
                }
                // Code and message are both null when the status bean is null.
                callback.invoke(it?.code, it?.msg, receipt, null)
            }
        }
    }

    /**
     * Silent overload: it has no callback and returns without doing anything if the token or
     * config is missing. It does not check productId or uid, and after a failure other than 80045
     * it leaves the stored row unchanged.
     */
    fun googleVerify(rqBean: GoogleVerifyRequestBean) {
        if (TextUtils.isEmpty(NConstant.TOKEN)) {
            return
        }
        val configBean = NConstant.configBean
        if (configBean == null || configBean.addressConfig == null) {
            return
        }
        viewModelScope.launch {
            val allResponse = fetchRequest {
                netWorkApi.googleVerify(
                    NConstant.configBean!!.addressConfig.googleVerify,
                    rqBean.body(true)
                )
            }

            allResponse.onSuccess {
                SQLiteDB.getInstance(StarSdkAppProxy.application).deleteByContent(rqBean.sys_order_id)
            }.onFailureStatusBean {
                if (it?.code == 80045) {
                    SQLiteDB.getInstance(StarSdkAppProxy.application).deleteByContent(rqBean.sys_order_id)
                }
            }
        }
    }

    /**
     * Category defaults to 2 when the caller omits it.
     */
    fun getUpLoadUrl(
        category: Int = 2,
        file: File,
        callback: (errorCode: Int?, message: String?, data: UploadImageResponseBean?) -> Unit
    ) {
        val configBean = NConstant.configBean
        if (configBean == null || configBean.addressConfig == null) {
            callback(-3, "请先配置StarUniConfig.json", null)
            return
        }
        // The try covers reading the file length and building the bean with init(); an exception
        // there is reported as -1 with its message.
        try {
            val length = file.length()
            val bean = UploadImageByPreSignRequestBean(
                category = category,
                file_name = file.name,
                file_size = length
            ).init()
            launch {
                fetchRequest {
                    netWorkApi.getUploadUrl(
                        NConstant.configBean!!.addressConfig.uploadPreSign,
                        bean.body(true)
                    )
                }.onSuccess {
                    // The response's mediaType is set from the request bean's content_type, as it
                    // stands after init(), before the response is handed to the caller.
                    it?.mediaType = bean.content_type
                    callback.invoke(SUCCESS_CODE, null, it)
                }.onFailureStatusBean {
                    callback.invoke(it?.code, it?.msg, null)
                }
            }
        } catch (e: Exception) {
            callback(-1, e.message, null)
        }
    }
}
