/*
 * Drives Facebook login and reports each outcome through the constructor callback as an auth
 * result tagged with authType. Construction initialises the Facebook SDK, clears the current token
 * and registers a login callback on callbackManager. authLogin then opens the login flow from an
 * activity. The host activity must pass its onActivityResult calls to this object, because only
 * callbackManager routes the login result to the registered callback.
 */
package com.star.sdk.uni.third

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.facebook.AccessToken
import com.facebook.AccessTokenManager
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.star.sdk.uni.interfaces.StarLoginResult
import com.star.sdk.uni.tools.WCommonUtil

internal class FacebookLoginManager(context: Context, private val callback: (StarLoginResult) -> Unit) {

    /**
     * Created on first use, which is the registerCallback call during construction.
     */
    private val callbackManager: CallbackManager by lazy {
        CallbackManager.Factory.create()
    }

    private val authType = 3

    init {
        FacebookSdk.setAutoInitEnabled(true)
        FacebookSdk.fullyInitialize()
        val applicationContext = context.applicationContext
        FacebookSdk.sdkInitialize(applicationContext)
        FacebookSdk.setAutoLogAppEventsEnabled(true)
        //第一次登陆前回传一个null的accessToken
        AccessToken.setCurrentAccessToken(null)
        LoginManager.getInstance()
            .registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                // A non-empty token is passed back with code 20000; an empty one yields code -3
                // and a message instead.
                override fun onSuccess(result: LoginResult) {
                    WCommonUtil.wLogD("FaceBook  onSuccess：$result")
                    val accessToken = result.accessToken.token
                    if (!TextUtils.isEmpty(accessToken)) {
                        callback(
                            StarLoginResult.AuthResult(authType, 20000, authInfo = accessToken)
                        )
                    } else {
                        callback(
                            StarLoginResult.AuthResult(authType, -3, msg = "获得的FaceBook-accessToken为空")
                        )
                    }
                }

                // Cancel reports code 0 with a fixed message and no token.
                override fun onCancel() {
                    WCommonUtil.wLogD("FaceBook  取消")
                    callback(
                        StarLoginResult.AuthResult(authType, 0, "取消授权")
                    )
                }

                override fun onError(error: FacebookException) {
                    WCommonUtil.wLogD("FaceBook  onError：$error")
                    callback(
                        StarLoginResult.AuthResult(authType, error.hashCode(), error.message)
                    )
                }
            })
    }

    /**
     * 如果当前accessToken未过期，不需要刷新
     * 如果当前accessToken过期，那么刷新
     */
    fun refreshAccessToken() {
        // A missing token takes the same path as an expired one, so a refresh is requested
        // whenever no current token exists.
        val accessToken = AccessToken.getCurrentAccessToken()
        if (null != accessToken && !accessToken.isExpired) { //如果当前accessToken未过期，不需要刷新
            WCommonUtil.wLogD("FaceBook  如果当前访问令牌未过期，不需要刷新")
        } else { //如果当前accessToken过期，那么刷新
            // Both refresh outcomes are only logged; nothing is reported through callback.
            AccessTokenManager.getInstance().refreshCurrentAccessToken(
                object : AccessToken.AccessTokenRefreshCallback {
                    override fun OnTokenRefreshed(accessToken: AccessToken?) {
                        //Code that runs on successfully refreshing the current accesstoken
                        WCommonUtil.wLogD("FaceBook  访问令牌已更新>>>$accessToken")
                    }

                    override fun OnTokenRefreshFailed(exception: FacebookException?) {
                        WCommonUtil.wLogD("FaceBook  刷新访问令牌失败>>>$exception")
                    }
                }
            )
        }
    }

    fun authLogin(activity: Activity) {
        // Requests only these read permissions; the result arrives later through onActivityResult.
        val permissions = listOf("public_profile", "email")
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Without this forwarding, the registered callback never fires and the caller gets no
        // result.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

}
