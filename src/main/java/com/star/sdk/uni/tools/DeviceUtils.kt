package com.star.sdk.uni.tools

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.text.TextUtils
import com.star.sdk.net.tools.NConstant
import java.util.UUID

object DeviceUtils {

    /**
     * The device's ANDROID_ID; where it has none, a random id made once and kept in the SDK's
     * SharedPreferences. Cached in NConstant.DEVICE_ID.
     */
    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String {
        NConstant.DEVICE_ID?.let { return it }
        var deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = StarUnionUtil.getDataFromSharedPreferences(context, "deviceId")
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString()
                StarUnionUtil.saveDataToSharedPreferences(context, "deviceId", deviceId)
            }
        }
        NConstant.DEVICE_ID = deviceId
        return deviceId
    }
}
