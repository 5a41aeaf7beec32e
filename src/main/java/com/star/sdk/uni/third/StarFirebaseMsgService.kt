/*
 * Receives Firebase Cloud Messaging token updates and push messages, logs them and forwards them
 * to a single listener stored in the companion object.
 */
package com.star.sdk.uni.third

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.star.sdk.uni.interfaces.FireBaseListener
import com.star.sdk.uni.tools.WCommonUtil

internal class StarFirebaseMsgService : FirebaseMessagingService() {
    companion object {
        /**
         * Shared by every service instance. A later setFireBaseMsgListener replaces the previous
         * listener, and events that arrive before any listener is set are only logged.
         */
        private var listener: FireBaseListener? = null

        fun setFireBaseMsgListener(fireBaseListener: FireBaseListener) {
            listener = fireBaseListener
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        WCommonUtil.wLogD("FireBaseToken更新token：$token")
        listener?.onNewToken(token)
    }

    /**
     * 处理推送数据
     */
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        WCommonUtil.wLogD("收到FireBase推送的消息 messageId：${message.messageId}", isShowToast = true)
        listener?.onMessageReceived(message)
    }

    /**
     * Not forwarded to the listener; only logged.
     */
    override fun onDeletedMessages() {
        super.onDeletedMessages()
        WCommonUtil.wLogD("收到FireBase推送的消息 onDeletedMessages", isShowToast = true)
    }


}
