/*
 * Sets up the Nielsen AppSdk from app info and page-view parameters supplied by the caller, and
 * reports foreground and background changes to it from activity lifecycle callbacks. Gson converts
 * both inputs to JSON, and replaceKeys swaps placeholder values for the app name and version
 * before the SDK receives them. The SDK is created and given metadata once, in init. After that,
 * only onActivityResumed and onActivityPaused call it.
 */
package gartetra.unitedmusic.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.nielsen.app.sdk.AppSdk
import com.nielsen.app.sdk.IAppNotifier

import org.json.JSONObject

import gartetra.unitedmusic.R

class NielsenSDK(
    val context: Context,
    appInfo: Any?,
    private val pageViewParameters: Any?
) : IAppNotifier, Application.ActivityLifecycleCallbacks {

    companion object {
        const val TAG = "NielsenSDK"
    }

    /**
     * Stays null if setup throws, which turns the later safe calls into no-ops.
     */
    private var appSdk: AppSdk? = null

    init {
        Log.d(TAG, "Called NielsenSDK init")
        try {
            Gson().toJsonTree(appInfo)
                ?.asJsonObject
                ?.let {
                    replaceKeys(it)
                    // This instance is the notifier, so SDK events arrive at onAppSdkEvent, which
                    // only logs them.
                    appSdk = AppSdk(context, JSONObject(it.toString()), this)
                    appSdk?.appInForeground(context)
                }
            // Runs after the SDK is created, so an exception earlier in the try also skips loading
            // the metadata.
            loadMetaData()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadMetaData() {
        Gson().toJsonTree(pageViewParameters)
            .asJsonObject
            .let {
                replaceKeys(it)
                val metadata = JSONObject(it.toString())
                appSdk?.loadMetadata(metadata)
            }
    }

    /**
     * Any value equal to the literal $bundle.displayName or $bundle.shortVersionString is replaced
     * in place with the app_name string resource or the package versionName. Other values are left
     * unchanged.
     */
    private fun replaceKeys(jsonObject: JsonObject?) {
        jsonObject?.let { jObj ->
            jObj.keySet()?.let {
                it.iterator()?.let { iter ->
                    while (iter.hasNext()) {
                        val key = iter.next()
                        if (jObj[key].asString == "\$bundle.displayName") {
                            jObj.addProperty(key, context.getString(R.string.app_name))
                        } else if (jObj[key].asString == "\$bundle.shortVersionString") {
                            jObj.addProperty(key, getAppVersion(context))
                        }
                    }
                }
            }
        }
    }

    override fun onAppSdkEvent(time: Long, code: Int, data: String?) {
        Log.d(TAG, "onAppSdkEvent")
    }

    private fun getAppVersion(context: Context): String? {
        return try {
            // Returns null if the package cannot be found.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
    }

    override fun onActivityPaused(activity: Activity) {
        appSdk?.appInBackground(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        appSdk?.appInForeground(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}
}
