/*
 * Checks that StarUniConfigUtils.getClientConfig reads StarUniConfig.json from the assets. Each
 * case builds a small APK holding one asset file and gives it to the reader through a context
 * whose getAssets answers from that APK.
 */
package com.star.sdk.uni

import android.content.ContextWrapper
import android.content.res.AssetManager
import com.star.sdk.net.tools.StarUniConfigUtils
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric provides the Application and cache directory that the helper needs.
 */
@RunWith(RobolectricTestRunner::class)
class ConfigTest {

    /** The app's context with an APK whose only asset is this StarUniConfig.json (none when null). */
    private fun appWithAssets(config: String?): ContextWrapper {
        // Each call writes a new APK file, so each case reads only its own asset.
        val apk = File.createTempFile("assets", ".apk", RuntimeEnvironment.getApplication().cacheDir)
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry(if (config == null) "assets/other.json" else "assets/StarUniConfig.json"))
            zip.write((config ?: "{}").toByteArray())
        }
        // AssetManager is created and given the APK path by reflection.
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.absolutePath)
        // Only getAssets is overridden; every other call goes to the real application.
        return object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getAssets() = assets
        }
    }

    /**
     * Covers four cases: no file, text that is not JSON, and baseUrlConfig of the wrong type all
     * give null, while well-formed JSON is parsed into its fields.
     */
    @Test
    fun configIsReadOnlyWhenPresentAndJson() {
        assertNull(StarUniConfigUtils.getClientConfig(appWithAssets(null)))
        assertNull(StarUniConfigUtils.getClientConfig(appWithAssets("not json")))
        assertNull(StarUniConfigUtils.getClientConfig(appWithAssets("{\"baseUrlConfig\": 1}")))
        val config = StarUniConfigUtils.getClientConfig(appWithAssets("""{"baseUrlConfig":{"dev":"http://d/"},"addressConfig":{}}"""))
        assertEquals("http://d/", config!!.baseUrlConfig.dev)
    }
}
