/*
 * Receives Firebase push messages and refreshed tokens, either possibly null.
 */
package com.star.sdk.uni.interfaces

import com.google.firebase.messaging.RemoteMessage

interface FireBaseListener {
    fun onMessageReceived(message: RemoteMessage?)
    fun onNewToken(token: String?)
}
