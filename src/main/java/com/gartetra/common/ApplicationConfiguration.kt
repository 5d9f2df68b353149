package com.gartetra.common

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson

/**
 * Application base that reads the configuration shipped in assets/configuration.json (a JSON
 * object) as the app starts, so values can be read from onCreate on, and calls
 * onConfigurationLoadCompleted on the main thread once onCreate has returned.
 */
abstract class ApplicationConfiguration : Application() {

    private var configuration: Map<String, Any?> = emptyMap()

    /**
     * The key of the encrypted configuration of a release build.
     */
    abstract fun getEncryptedKey(): String

    abstract fun getBuildVersion(): Int

    override fun onCreate() {
        super.onCreate()
        configuration = assets.open(CONFIGURATION_FILE).reader().use {
            @Suppress("UNCHECKED_CAST")
            Gson().fromJson(it, Map::class.java) as Map<String, Any?>
        }
        Handler(Looper.getMainLooper()).post { onConfigurationLoadCompleted() }
    }

    open fun onConfigurationLoadCompleted() {}

    /**
     * The stored value as Gson read it (strings, numbers as Double, lists, maps), or null.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getConfigurationValue(key: String): T = configuration[key] as T

    companion object {
        const val CONFIGURATION_FILE = "configuration.json"
    }
}
