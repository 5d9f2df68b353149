/*
 * A string-keyed map of playback info that keeps itself pruned and published. Each put, and each
 * remove by key alone, drops expired entries and then hands this same instance to the
 * application's last preference response. It then asks the shared manager to save it and logs it
 * as JSON. The other overrides only forward to HashMap, and remove(key, value) skips the pruning.
 */
package gartetra.unitedmusic.rti.model

import android.util.Log
import com.google.gson.Gson
import gartetra.unitedmusic.application.UnitedApp

class PlaybackDictionary: HashMap<String, PlaybackPreferenceResponse.PlaybackInfo>() {

    override fun containsKey(key: String): Boolean {
        return super.containsKey(key)
    }

    override fun containsValue(value: PlaybackPreferenceResponse.PlaybackInfo): Boolean {
        return super.containsValue(value)
    }

    override val entries: MutableSet<MutableMap.MutableEntry<String, PlaybackPreferenceResponse.PlaybackInfo>>
    get() {
        return super.entries
    }

    override fun get(key: String): PlaybackPreferenceResponse.PlaybackInfo? {
        return super.get(key)
    }

    override val keys: MutableSet<String>
    get() {
        return super.keys
    }

    override fun getOrDefault(key: String, defaultValue: PlaybackPreferenceResponse.PlaybackInfo): PlaybackPreferenceResponse.PlaybackInfo {
        return super.getOrDefault(key, defaultValue)
    }

    override val size: Int
    get() {
        return super.size
    }

    override val values: MutableCollection<PlaybackPreferenceResponse.PlaybackInfo>
    get() {
        return super.values
    }

    override fun remove(key: String, value: PlaybackPreferenceResponse.PlaybackInfo): Boolean {
        return super.remove(key, value)
    }

    /**
     * Any exception from the insert or the follow-up update is swallowed and null is returned,
     * which looks the same as "no previous value".
     */
    override fun put(key: String, value: PlaybackPreferenceResponse.PlaybackInfo): PlaybackPreferenceResponse.PlaybackInfo? {
        return try{
            val response = super.put(key, value)
            updateLinkedObjects()
            response
        } catch (e: Exception) {
            null
        }
    }

    override fun remove(key: String): PlaybackPreferenceResponse.PlaybackInfo? {
        return super.remove(key).also {
            updateLinkedObjects()
        }
    }

    private fun updateLinkedObjects() {
        val application = UnitedApp.instance
        // To clean expired values
        val playbackMap = LinkedHashMap<String, PlaybackPreferenceResponse.PlaybackInfo>()
        entries.forEach { if (!it.value.isExpired) playbackMap[it.key] = it.value }
        clear()
        // HashMap.putAll inserts without calling the overridden put, so refilling does not trigger
        // this update again.
        putAll(playbackMap)
        // The live map itself is assigned, not a copy, so later edits show up there too.
        application.lastPreferenceResponse?.playbackState = this
        // If the manager or sharedManager is null, the save is skipped without error.
        application.manager?.sharedManager?.savePlayBackDictionary(application, this)

        Log.d("GSON", Gson().toJson(this))
    }

}
