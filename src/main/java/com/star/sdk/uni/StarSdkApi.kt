/*
 * Exposes the SDK's app-facing entry points. init connects attribution, event logging, Google
 * billing, Facebook login and Firebase messaging, and sends every asynchronous result from those
 * helpers to the one StarSdkListener given to setSdkListener. init must run first, because it
 * creates sdkControls, googlePayUtils and fb, which later calls reach through safe calls and skip
 * when they are null. sdkInit then applies the environment and debug settings, starts the
 * order-verification timer and delivers any AppsFlyer deep link that arrived before a listener was
 * set. The advertising id is resolved into MConstant.adId and persisted in SharedPreferences, with
 * a marker string that means no id is available.
 */
package com.star.sdk.uni

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.applovin.mediation.MaxAd
import com.appsflyer.deeplink.DeepLink
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.facebook.applinks.AppLinkData
import com.google.firebase.crashlytics.internal.common.CommonUtils
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.star.sdk.net.net.SUCCESS_CODE
import com.star.sdk.net.tools.NConstant
import com.star.sdk.uni.bean.DevicesInfoBean
import com.star.sdk.uni.bean.ProductConfigBean
import com.star.sdk.uni.controls.SdkControls
import com.star.sdk.uni.interfaces.FireBaseListener
import com.star.sdk.uni.interfaces.StarLoginResult
import com.star.sdk.uni.interfaces.StarPayResult
import com.star.sdk.uni.interfaces.StarSdkListener
import com.star.sdk.uni.third.AppsFlyerHelp
import com.star.sdk.uni.third.EventDot
import com.star.sdk.uni.third.FacebookLoginManager
import com.star.sdk.uni.third.GooglePayUtils
import com.star.sdk.uni.third.StarFirebaseMsgService
import com.star.sdk.uni.tools.AdvertisingIdClient
import com.star.sdk.uni.tools.MConstant
import com.star.sdk.uni.tools.StarUnionUtil
import com.star.sdk.uni.tools.SystemUtils
import com.star.sdk.uni.tools.WCommonUtil
import com.star.sdk.uni.tools.pics.StarPictureSelectorConfig
import com.star.seaartad.AdConstants
import com.star.seaartad.IStarUnionListener
import com.star.seaartad.SeaArtUtil
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class StarSdkApi {
    /**
     * Facebook login helper, created in init only when the context is non-null; it receives both
     * the login requests and the forwarded activity results.
     */
    private var fb: FacebookLoginManager? = null
    /**
     * Created in init from a non-null context; handles order verification and its timer, picture
     * selection and uploads, and gets the listener through setSdkListener.
     */
    private var sdkControls: SdkControls? = null
    /**
     * Stored by init and reused by event logging, the advertising-id lookup, device info and
     * deferred Facebook linking; it stays null when init was given null.
     */
    private var context: Context? = null
    private var googlePayUtils: GooglePayUtils? = null
    private var sdkListener: StarSdkListener? = null
    /**
     * Holds an AppsFlyer deep link that arrived while no listener was set, until sdkInit or the
     * subscription callback delivers it.
     */
    private var deepLink: DeepLink? = null

    // 初始化
    fun init(context: Context?) {
        this.context = context
        val buildId = CommonUtils.getMappingFileId(context)
        WCommonUtil.wLogD("build_id:$buildId", true)
        // With a null context none of the helpers below are created, so every later call that goes
        // through them does nothing.
        sdkControls = context?.let { SdkControls(it) }
        AppsFlyerHelp.getInstance().initAf(context)
        // The subscription can fire before setSdkListener. The link is then parked in deepLink,
        // and only the most recent undelivered link is kept.
        AppsFlyerHelp.getInstance().subscribeForDeepLink {
            if (sdkListener != null) {
                sdkListener?.afSubscribeForDeepLink(it)
                deepLink = null
            } else {
                deepLink = it
            }
        }
        EventDot.getInstance().init(context)
        context?.let {
            // Every billing outcome arrives through this one callback, and each StarPayResult
            // subtype is mapped to its own listener method; any other subtype is only logged.
            googlePayUtils = GooglePayUtils(it) {
                WCommonUtil.wLogD("支付结果返回$it")
                if (it is StarPayResult.Success) {
                    val purchase = it.purchase
                    // paySuccess reports the raw purchase JSON before server verification, so the
                    // listener hears about the purchase first and gets the verification outcome
                    // later through googleVerifyResult.
                    sdkListener?.paySuccess(purchase?.originalJson)
                    sdkControls?.googleVerify(
                        purchase,
                        it.isSubs,
                        it.mProductId,
                        it.orderId
                    ) { code, msg, receipt, responseData ->
                        WCommonUtil.wLogD(
                            "验单结果》code：$code>>>msg:$msg\nreceipt:$receipt\nresponseData:$responseData",
                            true
                        )
                        sdkListener?.googleVerifyResult(code, msg, receipt, responseData)
                        // Only the success code counts as a verified purchase. A null or any other
                        // code restarts the timed retry of order verification.
                        if (code == null || code != SUCCESS_CODE) {
                            sdkControls?.startTimerVerifyOrder()
                        }
                    }
                } else if (it is StarPayResult.Failed) {
                    sdkListener?.payFailed(it.code, it.msg)
                } else if (it is StarPayResult.QueryPurchaseHistory) {
                    sdkListener?.queryPurchaseHistory(it.code, it.msg, it.records)
                } else if (it is StarPayResult.QueryAllProductDetailsResult) {
                    sdkListener?.queryAllProductDetailsResult(it.code, it.msg, it.productList)
                }
            }.apply {
                // The billing helper is initialized immediately after construction, inside the
                // same non-null context block.
                init()
            }

            fb = FacebookLoginManager(it) { starLoginResult ->
                if (starLoginResult is StarLoginResult.AuthResult) {
                    WCommonUtil.wLogD("FACEBOOK 授权结果type${starLoginResult.type}>>> authInfo：${starLoginResult.authInfo}")
                    sdkListener?.authResult(starLoginResult.type,
                        starLoginResult.code,
                        starLoginResult.msg,
                        starLoginResult.authInfo
                    )
                }
            }
            // Registers this instance's listener on the static service, so token refreshes and
            // incoming pushes reach sdkListener.
            StarFirebaseMsgService.setFireBaseMsgListener(fireBaseListener)
            // Prefetches the advertising id so that MConstant.adId is cached for later calls; here
            // the result is only logged.
            getAdId(callback = {
                WCommonUtil.wLogD("sdk自动获取到的Adid:$it")
            })
        }
    }


    // 初始化控制配置
    fun sdkInit(environmentType: Int, isDeBug: Boolean? = null) {
        NConstant.updateEnvironmentType(environmentType)
        // A null debug flag is treated as false.
        NConstant.isDeBug = isDeBug ?: false
        // The verification timer is started here and restarted from the init callback after every
        // failed verification.
        sdkControls?.startTimerVerifyOrder()
        // The deferred Facebook link needs a context, so it is skipped when init received none.
        context?.let { initFBDeepLinking(it) }
        // The fields are copied into locals so the null checks smart-cast. The link is cleared
        // only once delivered, so the subscription callback cannot deliver the same link again and
        // a link held while no listener is set waits for a later sdkInit.
        val deepLink = this.deepLink
        val sdkListener = this.sdkListener
        if (deepLink != null && sdkListener != null) {
            sdkListener.afSubscribeForDeepLink(deepLink)
            this.deepLink = null
        }
    }

    // 设置账户配置
    fun setAccountInfo(uid: String?, token: String?) {
        // A null token is stored as an empty string, while a null uid is kept as null.
        NConstant.TOKEN = token ?: ""
        MConstant.uid = uid
    }

    // 谷歌支付
    fun googlePay(
        activity: Activity?,
        productId: String,
        isSub: Boolean,
        orderId: String? = null,
        accountId: String? = null,
        oldProductId: String? = null,
        subscriptionReplacementMode: Int? = null,
    ) {
        // Arguments pass through unchanged; the result comes back asynchronously through the
        // billing callback set in init.
        googlePayUtils?.pay(
            activity,
            productId,
            isSub,
            orderId,
            accountId,
            oldProductId,
            subscriptionReplacementMode
        )
    }

    // 查询商品列表
    fun queryProductList(productIds: List<ProductConfigBean>?) {
        // Product details come back asynchronously as QueryAllProductDetailsResult through the
        // listener.
        googlePayUtils?.queryProductList(productIds)
    }

    fun setSdkListener(sdkListener: StarSdkListener) {
        // The listener is shared with sdkControls, so callbacks raised inside sdkControls reach
        // the same object.
        this.sdkListener = sdkListener
        sdkControls?.setSdkListener(sdkListener)
    }

    // Firebase事件打点
    fun fireBaseEvent(eventName: String?, eventValue: String?) {
        // Events with a null name are dropped, while a null value is passed on.
        if (eventName != null) {
            EventDot.getInstance().fireBaseEvent(eventName, eventValue)
        }
    }

    fun afLogEvent(eventName: String?, eventValueMap: Map<String, Any>?) {
        EventDot.getInstance().afLogEvent(context, eventName, eventValueMap)
    }

    fun getAppsFlyerId(): String? {
        return EventDot.getInstance().getAppsFlyerId(context)
    }

    // Facebook授权
    fun faceBookAuth(activity: Activity?) {
        WCommonUtil.wLogD("触发faceBookAuth方法activity：$activity")
        if (activity != null) {
            // A null activity is ignored; the result arrives later as authResult through the
            // callback set in init.
            fb?.authLogin(activity)
        }
    }

    /**
     * Converts ad state enums to their name strings for the listener, and a null state stays null.
     */
    private val adsListener = object : IStarUnionListener {
        override fun onRewardAdLoadStateChanged(
            ad: MaxAd?,
            gameSlotId: String?,
            state: AdConstants.RewardLoadState?,
            code: Int,
            msg: String?
        ) {
            WCommonUtil.wLogD("onRewardAdLoadStateChanged --gameSlotId：$gameSlotId state:$state\ncode:$code msg:$msg  \nnetworkName:${ad?.networkName}")
            sdkListener?.onRewardAdLoadStateChanged(ad, gameSlotId, state?.name, code, msg)
        }

        override fun onRewardAdPlayStateChanged(
            ad: MaxAd?,
            gameSlotId: String?,
            state: AdConstants.RewardPlayState?,
            rewardVerify: Boolean,
            rewardAmount: Int,
            rewardName: String?
        ) {
            WCommonUtil.wLogD("onRewardAdPlayStateChanged --gameSlotId：$gameSlotId\nstate:$state\nrewardVerify:$rewardVerify\nrewardAmount:$rewardAmount\nrewardName:$rewardName")
            // The reward fields rewardVerify, rewardAmount and rewardName are logged but not
            // forwarded.
            sdkListener?.onRewardAdPlayStateChanged(ad, gameSlotId, state?.name)
        }

    }

    // 初始化广告对接
    fun adsInit(activity: Activity?, gameId: Int, environment: String) {
        activity?.let {
            // The listener is attached after initSDK, and nothing is set up when the activity is
            // null.
            SeaArtUtil.getInstance().initSDK(gameId, it, environment)
            SeaArtUtil.getInstance().setListener(adsListener)
        }
    }

    // 展示广告
    fun showAd(gameSlotID: String?) {
        // A null slot id is ignored.
        gameSlotID?.let { SeaArtUtil.getInstance().show(it) }
    }

    // 获取FireBase推送令牌
    fun getFireBaseToken() {
        try {
            // The result arrives asynchronously: a failure is reported with code -1 and the
            // exception message, and a success with code 20000 and the token.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    WCommonUtil.wLogD("获取FCM注册令牌失败exception:${task.exception}")
                    sdkListener?.fireBaseTokenResult(-1, task.exception?.message)
                    return@addOnCompleteListener
                }
                // 新的 FCM 注册令牌
                val token = task.result
                WCommonUtil.wLogD("获取到的FireBase Token：$token")
                sdkListener?.fireBaseTokenResult(20000, "成功获取到FireBaseToken", token)
            }
        } catch (e: Exception) {
            // A synchronous exception is only logged, and the listener gets no result.
            val exception = "获取FireBase Token异常：${e.message}"
            WCommonUtil.wLogD(exception, true)
        }
    }

    // 设备信息
    fun getDevicesInfo(): DevicesInfoBean? {
        // Without a context no device info is available, so null is returned.
        if (context == null) {
            return null
        }
        try {
            val freeMemory = SystemUtils.getAvailMem(context!!)
            val memory = SystemUtils.getTotalMem(context)
            val freeStorage = SystemUtils.getAvailableInternalMemorySize()
            val storage = SystemUtils.getTotalInternalMemorySize()
            val freeMemoryDes = SystemUtils.getFileSizeDescription(freeMemory)
            val memoryDes = SystemUtils.getFileSizeDescription(memory)
            val freeStorageDes = SystemUtils.getFileSizeDescription(freeStorage)
            val storageDes = SystemUtils.getFileSizeDescription(storage)
            WCommonUtil.wLogD("freeMemory:$freeMemoryDes\nmemory:$memoryDes\nfreeStorage:$freeStorageDes\nstorage:${storageDes}}", true)
            // The raw byte counts are returned in the order free memory, free storage, total
            // memory, total storage; the readable descriptions are only logged.
            return DevicesInfoBean(freeMemory, freeStorage, memory, storage)
        } catch (e: Exception) {
            WCommonUtil.wLogD("获取设备信息异常：${e.stackTraceToString()}", true)
        }
        return null
    }

    private fun initFBDeepLinking(context: Context) {
        WCommonUtil.wLogD("FaceBook-延迟深度链接", true)
        // The Facebook SDK is enabled and fully initialized before the deferred link data is
        // fetched.
        FacebookSdk.setAutoInitEnabled(true)
        FacebookSdk.fullyInitialize()
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        try {
            AppLinkData.fetchDeferredAppLinkData(context) { appLinkData ->
                WCommonUtil.wLogD("FaceBook-延迟深度链接-appLinkData：${appLinkData?.targetUri}", true)
                // appLinkData may be null, and it is forwarded as it is.
                sdkListener?.fetchDeferredAppLinkData(appLinkData)
            }
        } catch (e: Exception) {
            WCommonUtil.wLogD("FaceBook-延迟深度链接-异常:$e", true)
        }
    }

    private val fireBaseListener = object : FireBaseListener {
        override fun onNewToken(token: String?) {
            // Code 0 marks a pushed token refresh, which separates it from the 20000 returned by
            // getFireBaseToken.
            sdkListener?.fireBaseTokenResult(0, "onNewToken", token)
        }

        override fun onMessageReceived(message: RemoteMessage?) {
            sdkListener?.fireBaseMessageReceived(message)
        }

    }

    @Synchronized
    fun getAdId(callback: (String) -> Unit) {
        // A cached id is returned synchronously on the caller's thread; otherwise the callback
        // later runs on a background coroutine.
        if (MConstant.adId != null) {
            callback.invoke(MConstant.adId!!)
            return
        }
        GlobalScope.launch {
            var advertisingId: String
            try {
                // 先从SharedPreferences中获取
                advertisingId = StarUnionUtil.getDataFromSharedPreferences(
                    context,
                    "advertisingId"
                )
                if (TextUtils.isEmpty(advertisingId)) {
                    advertisingId = AdvertisingIdClient.getGoogleAdId(context)
                    if (TextUtils.isEmpty(advertisingId)) {
                        // Storing the marker makes later runs skip the Google lookup. Example: on
                        // the first run Google returns empty, so the marker is saved and "" is
                        // returned; on the next run the marker is read and also becomes "".
                        StarUnionUtil.saveDataToSharedPreferences(
                            context,
                            "advertisingId",
                            "no-advertisingId"
                        )
                    } else {
                        StarUnionUtil.saveDataToSharedPreferences(
                            context,
                            "advertisingId",
                            advertisingId
                        )
                    }
                } else if ("no-advertisingId" == advertisingId) {
                    // The marker is turned into an empty string, so callers only ever see a real
                    // id or "".
                    advertisingId = ""
                }
                MConstant.adId = advertisingId
                callback.invoke(advertisingId)
            } catch (e: Throwable) {
                // Any failure is persisted as the marker and reported as "", so the caller is not
                // blocked waiting for an id.
                WCommonUtil.wLogD("获取google广告id失败,但是依然通知游戏初始化成功,不能因为没有获取到广告id阻塞游戏进程")
                StarUnionUtil.saveDataToSharedPreferences(
                    context,
                    "advertisingId",
                    "no-advertisingId"
                )
                MConstant.adId = ""
                callback.invoke("")
            }
        }
    }


    // 图片视频选择
    fun starPictureSelector(context: Context, config: StarPictureSelectorConfig) {
        // Delegates to sdkControls and does nothing if init created none.
        sdkControls?.starPictureSelector(context, config)
    }


    // 上传多个文件
    fun uploadFile(category: Int = 2, pathList:Array<Any>) {
        // Category defaults to 2 and is passed through with the paths unchanged.
        sdkControls?.startUpload(category, pathList)
    }

    // 上传单个文件
    fun uploadFile(category: Int = 2, filePath: String) {
        // The single-path variant uses the same default category of 2.
        sdkControls?.startUpload(category, filePath)
    }

    // 销毁
    fun destroy() {
        // Releases the billing helper and stops the verification timer; the Facebook and ad setup
        // are left as they are.
        googlePayUtils?.destroy()
        sdkControls?.stopTimer()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Activity results are forwarded so the Facebook login flow can finish.
        fb?.onActivityResult(requestCode, resultCode, data)
    }

}
