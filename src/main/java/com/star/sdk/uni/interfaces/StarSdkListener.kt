/*
 * Declares the callbacks through which the SDK reports results to its host: login, Google Play
 * billing and receipt checks, picture selection and file uploads, Facebook deferred app links,
 * AppsFlyer deep links, Firebase messages and tokens, sharing, and AppLovin MAX rewarded ad
 * states. Most parameters carry defaults, which callers may omit but implementations cannot
 * redeclare.
 */
package com.star.sdk.uni.interfaces

import com.applovin.mediation.MaxAd
import com.appsflyer.deeplink.DeepLink
import com.facebook.applinks.AppLinkData
import com.google.firebase.messaging.RemoteMessage
import com.star.sdk.uni.bean.UploadFileResultBean
import com.star.sdk.uni.bean.UploadResultInfoBean

interface StarSdkListener {
    /**
     * Here code defaults to null, not the 0 used by payFailed.
     */
    fun authResult(type: Int,code : Int? = null, msg: String? = null,  authInfo: String? = null)
    fun paySuccess(originalJson : String? = null)
    fun payFailed(code : Int? = 0, msg: String? = null)

    fun queryPurchaseHistory(code : Int? = 0, msg: String? = null, records: String? = null)

    fun queryAllProductDetailsResult(
        code : Int? = 0,
        msg: String? = null,
        productList: Any? = null
    )

    /**
     * Only responseData has no default, so every call must pass it.
     */
    fun googleVerifyResult(code: Int? = 0, msg: String? = null, receipt: String? = null,responseData: Any?)
    fun deletePictureResult(code: Int? = 0, msg: String? = null, imgPath : String? = null)
    /**
     * These three callbacks default code to 10000 rather than 0.
     */
    fun pictureSelectorResult(code : Int? = 10000,msg: String? = null,pathList : List<String>? = null)
    fun fileUploadResult(code : Int? = 10000,msg: String? = null,result : UploadResultInfoBean? = null)
    fun fileBatchUploadResult(code : Int? = 10000,msg: String? = null,result : List<UploadFileResultBean>? = null)
    fun fetchDeferredAppLinkData(appLinkData: AppLinkData?)
    fun afSubscribeForDeepLink(deepLink: DeepLink)
    fun fireBaseMessageReceived(message: RemoteMessage?)
    fun fireBaseTokenResult(code : Int? = 0,msg: String? = null,token : String? = null)

    fun shareResult(code : Int)

    /**
     * 广告加载状态变化
     */
    fun onRewardAdLoadStateChanged(
        ad: MaxAd?,
        gameSlotId: String?,
        state: String?,
        code: Int?,
        msg: String?
    )

    // 广告播放状态变化
    fun onRewardAdPlayStateChanged(ad: MaxAd?, gameSlotId: String?, state: String?)
}
