package com.star.sdk.uni.tools

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Parcel
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Asks Google Play services' advertising-id service for the id, without the Play services
 * library. Blocks, so call it off the main thread; "" when the service is not on the device or
 * does not answer.
 */
object AdvertisingIdClient {

    private const val SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START"
    private const val SERVICE_PACKAGE = "com.google.android.gms"
    private const val SERVICE_INTERFACE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService"

    fun getGoogleAdId(context: Context?): String {
        context ?: return ""
        val intent = Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE)
        if (context.packageManager.resolveService(intent, 0) == null) {
            WCommonUtil.wLogD("未找到Google Play服务，无法获取广告id")
            return ""
        }
        val binders = LinkedBlockingQueue<IBinder>(1)
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                service?.let { binders.offer(it) }
            }

            override fun onServiceDisconnected(name: ComponentName?) {}
        }
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) return ""
        try {
            val binder = binders.poll(10, TimeUnit.SECONDS) ?: return ""
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                // Transaction 1 of the service's interface answers the id.
                data.writeInterfaceToken(SERVICE_INTERFACE)
                binder.transact(1, data, reply, 0)
                reply.readException()
                return reply.readString() ?: ""
            } finally {
                reply.recycle()
                data.recycle()
            }
        } finally {
            context.unbindService(connection)
        }
    }
}
