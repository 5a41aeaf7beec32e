/*
 * Gets RAM figures from ActivityManager and sizes of the data partition from StatFs, and formats a
 * byte count for display.
 */
package com.star.sdk.uni.tools

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import android.os.StatFs
import java.util.Locale

/** Memory and internal storage figures, in bytes. */
object SystemUtils {

    /**
     * With a null context or no ActivityManager, the MemoryInfo is returned unfilled, so its
     * figures read 0.
     */
    private fun memoryInfo(context: Context?): ActivityManager.MemoryInfo {
        val info = ActivityManager.MemoryInfo()
        (context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(info)
        return info
    }

    fun getAvailMem(context: Context): Long = memoryInfo(context).availMem

    /**
     * Takes a nullable context, so it can give 0 where getAvailMem cannot be called.
     */
    fun getTotalMem(context: Context?): Long = memoryInfo(context).totalMem

    /**
     * The partition that holds app data.
     */
    fun getAvailableInternalMemorySize(): Long = StatFs(Environment.getDataDirectory().path).availableBytes

    fun getTotalInternalMemorySize(): Long = StatFs(Environment.getDataDirectory().path).totalBytes

    /** For the log: 512B, 1.50KB, 3.20MB, 7.81GB. */
    fun getFileSizeDescription(size: Long): String {
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var value = size.toDouble()
        var unit = 0
        // The loop divides by 1024 until the value drops below 1024, stopping at TB. For example,
        // 1536 becomes 1.5 and reads "1.50KB".
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        // Bytes print without decimals. Rounding can show 1024.00 in a unit, for example 1048575
        // gives "1024.00KB".
        return if (unit == 0) "${size}B" else String.format(Locale.US, "%.2f%s", value, units[unit])
    }
}
