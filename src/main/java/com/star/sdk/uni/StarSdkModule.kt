/*
 * Connects uni-app JavaScript calls to the native StarSdkApi and sends the native results back to
 * the page. The page calls starSdkApi with a method name and params. For calls that return a
 * result, the call first stores the page's callback in a shared static field and then calls a
 * private helper that forwards to sdkApi. Results arrive later on sdkListener, which packs code,
 * msg and data into a map and calls globalEventV3. That method invokes the stored callback if
 * there is one; otherwise it fires a global event named after the result.
 */
package com.star.sdk.uni

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import com.alibaba.fastjson.JSONObject
import com.applovin.mediation.MaxAd
import com.appsflyer.deeplink.DeepLink
import com.facebook.applinks.AppLinkData
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.star.sdk.uni.bean.ProductConfigBean
import com.star.sdk.uni.bean.UploadFileResultBean
import com.star.sdk.uni.bean.UploadResultInfoBean
import com.star.sdk.uni.interfaces.StarSdkListener
import com.star.sdk.uni.tools.DeviceUtils
import com.star.sdk.uni.tools.WCommonUtil.wLogD
import com.star.sdk.uni.tools.pics.StarPictureSelectorConfig
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniDestroyableModule
import java.util.HashMap

class StarSdkModule : UniDestroyableModule() {
    private val gson : Gson by lazy { Gson() }
    /**
     * Resolved from StarSdkAppProxy on first use, which is the init block, so the proxy must
     * already hold an api when the module is built.
     */
    private val sdkApi : StarSdkApi by lazy { StarSdkAppProxy.sdkApi }

    /**
     * Per module instance, so a new module instance accepts sdkInit again even if an earlier one
     * already ran it.
     */
    private var isInit = false
    /**
     * Filled from mUniSDKInstance.context when that context is an Activity; the entry points that
     * need a host page refresh it before each use.
     */
    private var activity : Activity? = null

    /**
     * All modules share these companion fields, and each new request replaces the callback stored
     * earlier, so a result goes to whichever page asked last.
     */
    companion object{
        var authCallback : UniJSCallback?=null // 授权结果回调
        var googlePayCallback : UniJSCallback?=null // 谷歌支付结果回调
        var adLoadCallback : UniJSCallback?=null // 广告拉取回调
        var adIdCallback : UniJSCallback?=null // 广告ID回调
        var fireBaseCallback : UniJSCallback?=null // fireBase回调
        var adPlayCallback : UniJSCallback?=null // 广告播放回调
        var pictureSelectorCallback : UniJSCallback?=null // 图库选择回调
        var queryAllProductDetailsCallback : UniJSCallback?=null // 商品查询回调
        var uploadFileCallback : UniJSCallback?=null // 文件上传回调
        var deviceIdCallback : UniJSCallback?=null // 设备ID回调
        var deviceInfoCallback : UniJSCallback?=null // 设备信息回调
        var afCallback : UniJSCallback?=null // AF ID回调

    }
    /**
     * Registered with sdkApi in init. Every result the native SDK reports, including ones the page
     * never asked for, passes through here and on to globalEventV3.
     */
    private val sdkListener = object : StarSdkListener{
        override fun authResult(type: Int, code: Int?, msg: String?, authInfo: String?) {
            val jsonObject = JSONObject()
            jsonObject["authInfo"] = authInfo
            jsonObject["authType"] = type
            // authInfo and authType are wrapped in one object, so the page gets the result code
            // and message plus that object as data.
            globalEventV3("AuthResult", code,msg,jsonObject, authCallback,false)
        }
        override fun paySuccess(originalJson: String?) {
            // Success always reports code 20000 with the raw purchase JSON as data, and shares
            // googlePayCallback with the failure and verify events.
            globalEventV3("GooglePaySuccess", 20000,"支付成功",originalJson, googlePayCallback,false)
        }
        override fun payFailed(code: Int?, msg: String?) {
            globalEventV3("GooglePayFailed", code,msg,null, googlePayCallback,false)
        }

        override fun googleVerifyResult(code: Int?, msg: String?, receipt: String?, responseData: Any?) {
            val jsonObject = JSONObject()
            jsonObject["responseData"] = responseData
            jsonObject["receipt"] = receipt
            globalEventV3("googleVerifyResult", code,msg,jsonObject, googlePayCallback,false)
        }

        override fun queryAllProductDetailsResult(code: Int?, msg: String?, productList: Any?) {
            globalEventV3("queryAllProductDetailsResult", code,msg,productList, queryAllProductDetailsCallback,false)
        }

        // Ad play and load events pass isKeepAlive=true, because one showAd or adsInit produces
        // several state changes on the same callback.
        override fun onRewardAdPlayStateChanged(ad: MaxAd?, gameSlotId: String?, state: String?) {
            val jsonObject = JSONObject()
            jsonObject["gameSlotId"] = gameSlotId
            jsonObject["state"] = state
            jsonObject["MaxAd"] = getMaxAdData(ad)
            globalEventV3("onRewardAdPlayStateChanged",20000,"",jsonObject, adPlayCallback,true)
        }

        override fun onRewardAdLoadStateChanged(ad: MaxAd?, gameSlotId: String?, state: String?, code : Int?, msg : String?) {
            val jsonObject = JSONObject()
            jsonObject["gameSlotId"] = gameSlotId
            jsonObject["state"] = state
            jsonObject["MaxAd"] = getMaxAdData(ad)
            globalEventV3("onRewardAdLoadStateChanged", code , msg ,jsonObject, adLoadCallback,true)
        }
        override fun fireBaseTokenResult(code: Int?, msg: String?,token: String?) {
            globalEventV3("fireBaseTokenResult",code , msg ,token, fireBaseCallback,true)
        }

        override fun fireBaseMessageReceived(message: RemoteMessage?) {
           // Pushed messages are sent with code 2000 on fireBaseCallback and keep it alive, so
           // each later push reaches the same page callback.
           globalEventV3("fireBaseMessageReceived",2000,"",message, fireBaseCallback,true)
        }

        override fun fetchDeferredAppLinkData(appLinkData: AppLinkData?) {
            // A null link produces no event at all.
            if (appLinkData == null) return
            val jsonData = JSONObject()
            jsonData["appLinkData"] = appLinkData.getAppLinkData()
            jsonData["targetUri"] = "${appLinkData.getTargetUri()}"
            jsonData["isAutoAppLink"] = appLinkData.isAutoAppLink()
            // The callback argument is null here, so deferred app link data always goes out as the
            // global event "fetchDeferredAppLinkData".
            globalEventV3("fetchDeferredAppLinkData",2000,"",jsonData, null,false)
        }

        override fun afSubscribeForDeepLink(deepLink: DeepLink) {
            // As with deferred app links, no callback is passed, so the DeepLink object always
            // reaches the page as a global event.
            globalEventV3("afSubscribeForDeepLink",2000,"",deepLink, null,false)
        }

        override fun pictureSelectorResult(code: Int?, msg: String?, pathList: List<String>?) {
            globalEventV3("pictureSelectorResult",code ,msg,pathList, pictureSelectorCallback,false)
        }

        override fun fileBatchUploadResult(code: Int?, msg: String?, result : List<UploadFileResultBean>?) {
            globalEventV3("fileBatchUploadResult",code ,msg,result, uploadFileCallback,false)
        }

        override fun fileUploadResult(code: Int?, msg: String?, result: UploadResultInfoBean?) {
            globalEventV3("fileUploadResult",code ,msg,result, uploadFileCallback,false)
        }

        // These three results are received but nothing is sent to the page.
        override fun deletePictureResult(code: Int?, msg: String?, imgPath: String?) {}

        override fun shareResult(code: Int) {}

        override fun queryPurchaseHistory(code: Int?, msg: String?, records: String?) {}
    }


    init {
        wLogD("StarSdkModule-模块初始化--application:${StarSdkAppProxy.application}")
        // The listener must be set before the token request below, or that request's result would
        // have nowhere to go.
        sdkApi.setSdkListener(sdkListener)
        // fireBaseCallback is usually still null at this point, so this first token result goes
        // out as the global event "fireBaseTokenResult".
        sdkApi.getFireBaseToken()
    }


    /**
     * Single dispatch entry for the page. For methods that reply, the callback is saved in the
     * matching companion field before the helper runs, because helpers like getDeviceId reply at
     * once by reading that field.
     */
    @UniJSMethod(uiThread = true)
    fun starSdkApi(methodName: String, params: JSONObject? = null, cb: UniJSCallback? = null){
        try {
            // Serialised only so the log line can show the params.
            val parameter = params?.let { gson.toJson(it) }
            wLogD("触发插件API---methodName:$methodName\n parameter:$parameter\njsCallback:$cb")
            when(methodName){
                "sdkInit" -> sdkInit(params)
                "getDeviceId" -> { // 获取设备号
                    deviceIdCallback = cb
                    getDeviceId()
                }
                "getAdId" -> { // 获取广告id
                    adIdCallback = cb
                    getAdId()
                }
                "fireBaseEvent" -> fireBaseEvent(params) // FireBase事件打点
                "setAccountInfo" -> setAccountInfo(params) // 设置账号信息
                "getDevicesInfo" -> { // 获取设备信息
                    deviceInfoCallback = cb
                    getDevicesInfo()
                }
                "afLogEvent" -> afLogEvent(params) // AF事件打点
                "getAppsFlyerId" -> { // 获取Af id
                    afCallback = cb
                    getAppsFlyerId()
                }
                "getFireBaseToken" -> { // 获取FCM推送IDToken
                    fireBaseCallback = cb
                    // Unlike the init block's request, this token request has a page callback
                    // stored, so its result goes to that callback.
                    sdkApi.getFireBaseToken()
                }
                "authLogin" -> { // Fb授权登录
                    authCallback = cb
                    authLogin(params)
                }
                "googlePay" -> { // 谷歌内购
                    googlePayCallback = cb
                    googlePay(params)
                }
                "adsInit" -> { // 初始化Ads,拉取广告
                    adLoadCallback = cb
                    adsInit(params)
                }
                "showAd" -> { // 激励广告展示
                    adPlayCallback = cb
                    showAd(params)
                }
                "starPictureSelector" -> { // 图库选择器
                    pictureSelectorCallback = cb
                    starPictureSelector(params)
                }
                "queryProductList" -> { // 查询商品信息
                    queryAllProductDetailsCallback = cb
                    queryProductList(params)
                }
                "uploadFile" -> { // 上传文件
                    uploadFileCallback = cb
                    uploadFile(params)
                }
                else -> wLogD("未匹配到该方法---methodName:$methodName")
            }
        }catch (ex : Exception){
            // Any exception is only logged; the page callback is not invoked, so the page gets no
            // reply for that call.
            wLogD("调用原生插件API异常：${ex.stackTraceToString()}")
        }

    }

    private fun sdkInit(params: JSONObject? = null){
        // The activity is captured on every sdkInit call, even a repeated one that returns early
        // below.
        if(activity == null && mUniSDKInstance!=null && mUniSDKInstance.context is Activity){
            activity = mUniSDKInstance.context as Activity
        }
        // Without params nothing is set up, so a later sdkInit with params still runs.
        if(isInit || params == null) return
        isInit = true
        params?.let {
            // getIntValue gives 0 for a missing environmentType; isDeBug comes from getBoolean,
            // which can be null.
            val type = it.getIntValue("environmentType")
            val isDeBug = it.getBoolean("isDeBug")
            sdkApi.sdkInit(type,isDeBug)
        }
    }

    private fun getDevicesInfo(){
        val devicesInfo = sdkApi.getDevicesInfo()
        // The code reflects whether info came back: a non-null result reports 20000 with the info
        // as data, and null reports -1 with null data.
        globalEventV3("getDevicesInfo", devicesInfo?.let { 20000 } ?: -1, "", devicesInfo, deviceInfoCallback, false)
    }

    private fun setAccountInfo(params: JSONObject? = null){
        params?.let {
            // The page sends "token" and "uid", which are passed on as platform auth token and
            // user id, in the order sdkApi expects.
            val platformAuthToken = it.getString("token")
            val platformUserId = it.getString("uid")
            sdkApi.setAccountInfo(platformUserId,platformAuthToken)
        }
    }

    /**
     * Second JS entry for payments that takes its own callback instead of going through
     * starSdkApi; it then uses the same private flow.
     */
    @UniJSMethod(uiThread = true)
    fun googlePay(params: JSONObject? = null, cb: UniJSCallback? = null){
        googlePayCallback = cb
        googlePay(params)
    }

    /**
     * Sends every result under the single event name "StarSdkEvent", with the result's own name
     * carried in the eventKey field.
     */
    private fun globalEvent(eventKey: String, code: Int? = 20000, msg: String? = null, data: Any? = null) {
        val jsonData = HashMap<String, Any?>()
        jsonData["eventKey"] = eventKey
        jsonData["code"] = code
        jsonData["msg"] = msg
        jsonData["data"] = data
        wLogD("GlobalEvent 事件通知-eventKey：$eventKey\ncode:$code\nmsg:$msg\ndata:$data\nmUniSDKInstance:$mUniSDKInstance")
        mUniSDKInstance.fireGlobalEventCallback("StarSdkEvent", jsonData)
    }

    /**
     * Fires under the result's own event name, and its payload has no eventKey field.
     */
    private fun globalEventV2(eventName: String, code: Int?= 20000, msg: String?=null, data: Any? = null) {
        val jsonData = HashMap<String, Any?>()
        jsonData["code"] = code
        jsonData["msg"] = msg
        jsonData["data"] = data
        wLogD("准备执行GlobalEvent eventName:$eventName\n code:$code  msg:$msg\ndata:$data")
        mUniSDKInstance.fireGlobalEventCallback(eventName, jsonData)
    }

    /**
     * @param callback 不为空时通过此回调返回结果，否则发送全局事件
     * @param isKeepAlive 若此参数为真，则直接调用callback.invokeAndKeepAlive，视isKeepAlive参数而定 否则调用callback.invoke
     * */
    private fun globalEventV3(eventName: String, code: Int?=20000, msg: String?=null, data: Any? = null, callback: UniJSCallback? = null, isKeepAlive : Boolean = false) {
        // The payload always has eventKey, code, msg and data. For example, getDevicesInfo
        // returning null sends eventKey "getDevicesInfo", code -1, msg "" and data null.
        val jsonData = HashMap<String, Any?>()
        jsonData["eventKey"] = eventName
        jsonData["code"] = code
        jsonData["msg"] = msg
        jsonData["data"] = data
        wLogD("GlobalEventV3 事件通知-eventName：$eventName\ncode:$code\nmsg:$msg\ndata:$data\nmUniSDKInstance:$mUniSDKInstance\njsCallback:$callback\nisDestroy:${mUniSDKInstance?.isDestroy}")
        // With a callback the result goes only to that callback. Keep-alive lets it take later
        // results, while a plain invoke is meant for one reply. Without a callback it goes only to
        // the global event.
        if (callback!=null){
            if (isKeepAlive){
                callback.invokeAndKeepAlive(jsonData)
            }else{
                callback.invoke(jsonData)
            }
        }
        else mUniSDKInstance?.fireGlobalEventCallback(eventName, jsonData)
    }

    private fun fireBaseEvent(params: JSONObject? = null){
        params?.let {
            val eventName = it.getString("eventName")
            // eventValues is passed on as the raw string, unlike afLogEvent, which parses it into
            // a map.
            val eventValues = it.getString("eventValues")
            sdkApi.fireBaseEvent(eventName, eventValues)
        }
    }

    private fun afLogEvent(params: JSONObject? = null){
        params?.let {
            val eventName = it.getString("eventName")
            val eventValues = HashMap<String, Any>()
            val value = it.getString("eventValues")
            // This if without braces guards only the try block. A null or empty eventValues skips
            // parsing, and the event is still logged with an empty map.
            if (!TextUtils.isEmpty(value) )
            try {
                val json = org.json.JSONObject(value)
                val keys: Iterator<String> = json.keys()
                while (keys.hasNext()){
                    val key = keys.next()
                    val eventValue = json.get(key)
                    // Values keep the types org.json gives them, such as Integer, String, nested
                    // JSONObject or JSONArray.
                    eventValues[key] = eventValue
                }
                wLogD("AF日志事件打点--eventName：$eventName\neventValues:$value\nmap:${gson.toJson(eventValues)}")
            }catch (e : Exception){
                // Keys copied before a parse error stay in the map, so a failed parse can still
                // send a partial map below.
                wLogD("AF-事件打点异常：$e")
            }
            // Runs whether or not parsing worked, so every call with params logs an AppsFlyer
            // event.
            sdkApi.afLogEvent(eventName, eventValues)
        }
    }

    private fun getAppsFlyerId(){
        val afID = sdkApi.getAppsFlyerId()
        // When the id is null no result is sent, so the stored afCallback is never invoked for
        // that call.
        afID?.let {
            globalEventV3("getAppsFlyerId",20000,null,afID, afCallback,false)
        }
    }

    private fun googlePay(params: JSONObject? = null){
        // Re-read on each payment so the purchase starts from the page's current Activity. If the
        // context is not an Activity, the last cached one, or null, is used.
        if (mUniSDKInstance!=null && mUniSDKInstance.context is Activity) {
            activity = mUniSDKInstance.context as Activity
        }
        params?.let {
            val productId = it.getString("productId")
            val isSub = it.getBooleanValue("isSub")
            val orderId = it.getString("orderId")
            val accountId = it.getString("accountId")
            // oldProductId and the replacement mode are read for every purchase and passed on even
            // when isSub is false.
            val oldProductId = it.getString("oldProductId")
            // getBooleanValue and getIntValue return false and 0 when the key is absent.
            val subscriptionReplacementMode = it.getIntValue("subscriptionReplacementMode")
            sdkApi.googlePay(activity,productId,isSub,orderId,accountId,oldProductId,subscriptionReplacementMode)
        }
    }

    private fun queryProductList(params: JSONObject?){
        params?.let {
            val productIds = it.getString("productIds")
            // productIds must be a JSON array string of ProductConfigBean objects. A missing key
            // parses to a null list, which is still passed to queryProductList.
            val listType = object : TypeToken<ArrayList<ProductConfigBean>>() {}.type
            val productIdList : List<ProductConfigBean>? = gson.fromJson<List<ProductConfigBean>?>(productIds, listType)
            sdkApi.queryProductList(productIdList)
        }
    }

    private fun authLogin(params: JSONObject? = null) {
        if (mUniSDKInstance!=null && mUniSDKInstance.context is Activity){
            activity = mUniSDKInstance.context as Activity
        }
        // Remains null only when params is null. With params but no authChannel key it becomes 0.
        var channel : Int? = null
        params?.let {
            val authChannel = it.getIntValue("authChannel")
            channel = authChannel
        }
        wLogD("三方授权-authChannel：$channel")
        channel?.let{
            // Only channel 3 starts a login. Any other value, including 0 from a missing key, does
            // nothing and sends no authResult.
            if(it == 3){ // Facebook
                sdkApi.faceBookAuth(activity)
            }
        }
    }

    private fun adsInit(params: JSONObject? = null){
        if (mUniSDKInstance!=null && mUniSDKInstance.context is Activity){
            activity = mUniSDKInstance.context as Activity
        }
        params?.let {
            val gameId = it.getIntValue("gameId")
            val environmentType = it.getIntValue("environmentType")
            var environment = "formal"
            // The environment name comes from environmentType: 0 becomes "Beta", 1 becomes
            // "Release", and any other value keeps "formal". A missing key reads as 0, so it gives
            // "Beta".
            when(environmentType){
                0 -> {
                    environment = "Beta"
                }
                1 -> {
                    environment = "Release"
                }
            }
            sdkApi.adsInit(activity, gameId, environment)
        }
    }
    private fun showAd(params: JSONObject? = null){
        var gameSlotId : String? = null
        params?.let {
            // The key is read with capital "ID"; null params, or a missing key, call showAd with a
            // null slot id.
            gameSlotId = it.getString("gameSlotID")
        }
        sdkApi.showAd(gameSlotId)
    }

    private fun getDeviceId(){
        try {
            // A null application throws here, and that is caught below.
            val deviceId = DeviceUtils.getDeviceId(StarSdkAppProxy.application!!)
            globalEventV3("getDeviceId", 20000 , "", deviceId, deviceIdCallback,false)
        }catch (ex : Exception){
            // Failure still reports code 20000, with null data as the only sign that no id was
            // read.
            globalEventV3("getDeviceId", 20000 , "", null, deviceIdCallback,false)
        }
    }

    private fun getAdId(){
        // The id comes back asynchronously through this lambda, so adIdCallback must stay stored
        // until then.
        sdkApi.getAdId {
            globalEventV3("getAdId",20000,"",it, adIdCallback,false)
        }
    }

    private fun starPictureSelector(params: JSONObject? = null){
        if (mUniSDKInstance!=null && mUniSDKInstance.context is Activity){
            activity = mUniSDKInstance.context as Activity
        }
        // Without an Activity nothing opens and pictureSelectorCallback receives nothing.
        if (activity == null) return
        params?.let {
            // The params are turned back into a JSON string and parsed into
            // StarPictureSelectorConfig, so page keys must match that class's field names.
            val config = gson.fromJson<StarPictureSelectorConfig>(it.toJSONString(), StarPictureSelectorConfig::class.java)
            sdkApi.starPictureSelector(activity!!, config)
        }
    }

    private fun uploadFile(params: JSONObject? = null){
        params?.let {
            val category = it.getIntValue("category")
            // pathList takes priority over path. With neither key nothing is uploaded and no
            // result is sent.
            if(it.containsKey("pathList")) { // 多图
                val pathList = it.getJSONArray("pathList").toArray()
                if(pathList == null || pathList.isEmpty()) {
                    // 上传数量为空回调
                    sdkListener.fileBatchUploadResult(0, "pathList不能为空", null)
                    return
                }
                sdkApi.uploadFile(category, pathList)
            } else if(it.containsKey("path")){
                val path = it.getString("path")
                // A single path uses the other uploadFile overload, and its result comes back as
                // fileUploadResult, not as a batch result.
                sdkApi.uploadFile(category, path)
            }
        }
    }

    override fun destroy() {
        wLogD("StarSdkModule--执行了destroy")
        // Only forwards to sdkApi; the companion callbacks stay set after this returns.
        sdkApi.destroy()
    }

    /**
     * JS entry that writes a page message to the native log, and ignores null messages.
     */
    @UniJSMethod(uiThread = true)
    fun log(msg : String?){
        if (msg!=null) wLogD(msg)
    }

    /**
     * Copies the ad's fields into a plain JSON object for the page. A null ad gives null, so the
     * "MaxAd" field is then null.
     */
    private fun getMaxAdData(maxAd: MaxAd?) : Any?{
        if (maxAd!=null) {
            val jsonObject = JSONObject()
            jsonObject["dspName"] = maxAd.getDspName()
            jsonObject["dspId"] = maxAd.getDspId()
            jsonObject["networkName"] = maxAd.getNetworkName()
            jsonObject["networkPlacement"] = maxAd.getNetworkPlacement()
            jsonObject["placement"] = maxAd.getPlacement()
            jsonObject["adReviewCreativeId"] = maxAd.getAdReviewCreativeId()
            jsonObject["adUnitId"] = maxAd.getAdUnitId()
            jsonObject["creativeId"] = maxAd.getCreativeId()
            jsonObject["format"] = maxAd.getFormat()
            jsonObject["nativeAd"] = maxAd.getNativeAd()
            jsonObject["requestLatencyMillis"] = maxAd.getRequestLatencyMillis()
            jsonObject["revenue"] = maxAd.getRevenue()
            jsonObject["size"] = maxAd.getSize()
            // The waterfall is sent as its toString text rather than as structured data.
            jsonObject["waterfall"] = maxAd.getWaterfall().toString()
            wLogD("广告信息：${jsonObject.toJSONString()}")
            return jsonObject
        }
        return null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The module's activity results are also passed to sdkApi, so SDK flows that wait on an
        // activity result receive it.
        sdkApi.onActivityResult(requestCode, resultCode, data)
    }
}
