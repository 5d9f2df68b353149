/*
 * Wraps the Webtrekk SDK singleton for screen, action and media tracking. init must run before any
 * tracking so the raw config is loaded and activities are auto-tracked. Screen events merge
 * data-layer params from remote configuration with section params built from the manager's
 * selected genre and channel. Action events fill tokens in the tag, add a referrer on channel
 * selection and attach caller params. getRouteValues checks the cast session, then the media
 * router, then AudioManager flags, in that order.
 */
package gartetra.unitedmusic.utils

import android.content.Context
import android.media.AudioManager
import android.media.MediaRouter
import android.os.Build
import com.google.android.gms.cast.framework.CastContext
import com.google.gson.internal.LinkedTreeMap
import com.webtrekk.webtrekksdk.TrackingParameter
import com.webtrekk.webtrekksdk.Webtrekk
import gartetra.unitedmusic.ConfigKey
import gartetra.unitedmusic.R
import gartetra.unitedmusic.application.UnitedApp

object WebtrekkUtils {

    const val REFERRER_KEY = "7"
    const val RELATED_NAME_KEY = "14"
    const val SEARCH_PHRASE_KEY = "13"
    /**
     * trackEvent replaces this token in event tags with the selected channel's lcn.
     */
    private val CHANNEL_ID = "<lcn>"
    /**
     * trackEvent replaces this token in event tags with the AudioRoute name from getRouteValues.
     */
    private val ROUTE_TYPE = "<route>"

    fun init() {
        Webtrekk.getInstance().let {
            it.initWebtrekk(UnitedApp.instance, R.raw.webtrekk_config)
            it.autoTrackActivity()
        }
    }

    enum class TrackingPage(val tag: String) {
        HOME("home"),
        FAVORITES("favorites"),
        SEARCH("search"),
        SETTINGS("settings"),
        KEYPAD("keypad"),
        ABOUT("settings/about"),
        PRIVACY("settings/privacy"),
        COOKIE("settings/cookie"),
        NIELSEN("settings/audiweb"),
        PLAYER("player")
    }

    fun trackScreenEvent(page: TrackingPage) {
        val webtrekk = Webtrekk.getInstance()
        webtrekk.apply {
            // Configuration-derived params are added to the SDK's custom parameters before the
            // page name is set and track is called.
            customParameter.putAll(getAllWebtrekkDataParams())
            setCustomPageName(page.tag)
            track()
        }
    }

    enum class TrackingEvent(val tag: String) {
        FAVORITES_ADD("favorites/add"),
        FAVORITES_REMOVE("favorites/remove"),
        SHARE_CHANNEL("share/$CHANNEL_ID"),
        SETTINGS_ENABLE_AUTOPLAY("settings/autoplay/on"),
        SETTINGS_DISABLE_AUTOPLAY("settings/autoplay/off"),
        SETTINGS_ENABLE_HAPTICS("settings/haptics/on"),
        SETTINGS_DISABLE_HAPTICS("settings/haptics/off"),
        AUDIOROUTE_CHANGE("audioroute/change/$ROUTE_TYPE"),
        SEARCH("search"),
        RECENT_SEARCH("recent_search"),
        CHANNEL_SELECTED("channel/$CHANNEL_ID")
    }

    enum class Referrer {
        home, keypad, favorites, search, related, remote, voice, autoplay
    }

    fun trackEvent(event: TrackingEvent, params: Map<String, String> = emptyMap()) {
        // Both replacements are evaluated on every call, even for tags without tokens. If the
        // manager or channel is null, the lcn becomes "null", for example "channel/null".
        val tag = event.tag.replace(CHANNEL_ID, UnitedApp.instance.manager?.selectedChannel?.lcn.toString())
            .replace(ROUTE_TYPE, getRouteValues(UnitedApp.instance).toString())

        val webtrekk = Webtrekk.getInstance()
        var trackingParameter = TrackingParameter()
        trackingParameter.add(TrackingParameter.Parameter.ACTION_NAME, tag)

        //has referrer?
        if (event == TrackingEvent.CHANNEL_SELECTED) {
            // The referrer and the player page name are set only when lastReferrer is non-null.
            UnitedApp.instance.lastReferrer?.let {
                trackingParameter.add(TrackingParameter.Parameter.ACTION, REFERRER_KEY, it.toString());
                webtrekk.setCustomPageName(TrackingPage.PLAYER.tag)
            }
        }

        if (event == TrackingEvent.SEARCH) {
            webtrekk.setCustomPageName(TrackingPage.SEARCH.tag)
        }

        //event params
        params.keys.forEach {
            // The values come from iterating the map's own keys, so none are null.
            trackingParameter.add(TrackingParameter.Parameter.ACTION, it, params[it])
        }
        webtrekk.track(trackingParameter)
    }

    enum class TrackingMediaEvent {
        INIT,
        PLAY,
        PAUSE,
        STOP
    }

    fun trackMediaEvent(mediaEvent: TrackingMediaEvent) {
        val webtrekk = Webtrekk.getInstance()
        val params = TrackingParameter()
        // For example, PLAY is sent as "play".
        params.add(TrackingParameter.Parameter.MEDIA_ACTION, mediaEvent.name.lowercase())
        webtrekk.track(params)
    }

    enum class AudioRoute {
        airplay, bluetooth, headset, speaker, other
    }

    fun getRouteValues(context: Context): AudioRoute {
        try {
            // Exceptions from the cast framework, such as when it is unavailable, are ignored and
            // detection falls through. An active cast session with a remote client is reported as
            // airplay.
            val remoteMediaClient = CastContext.getSharedInstance(context)?.sessionManager?.currentCastSession?.remoteMediaClient
            if (remoteMediaClient != null) {
                return AudioRoute.airplay
            }
        } catch (e: Exception) {
        }

        val mediaRouter = context.getSystemService(Context.MEDIA_ROUTER_SERVICE) as MediaRouter
        val mediaRouteInfo = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO)
        // deviceType is read only on API N and later. Older devices go straight to the
        // AudioManager checks.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
            when (mediaRouteInfo.deviceType) {
                MediaRouter.RouteInfo.DEVICE_TYPE_BLUETOOTH -> return AudioRoute.bluetooth
                // Other device types fall through to the AudioManager flags.
                MediaRouter.RouteInfo.DEVICE_TYPE_TV, MediaRouter.RouteInfo.DEVICE_TYPE_SPEAKER -> return AudioRoute.airplay
            }
        }

        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The order of checks matters: speakerphone wins over everything, and Bluetooth SCO is
        // reported as headset rather than bluetooth.
        if(audioManager.isSpeakerphoneOn) return AudioRoute.speaker
        if(audioManager.isWiredHeadsetOn) return AudioRoute.headset
        if(audioManager.isBluetoothScoOn) return AudioRoute.headset
        if(audioManager.isBluetoothA2dpOn) return AudioRoute.bluetooth

        return AudioRoute.other
    }

    fun getWebtrekkDataLayerParams(params: MutableMap<String, String> = mutableMapOf()): MutableMap<String, String> {
        // The config value is cast to Gson's LinkedTreeMap, and each value is cast to String. A
        // non-string value throws ClassCastException. A missing config leaves params unchanged.
        val map = (UnitedApp.instance.getConfigurationValue(ConfigKey.WebtrekkDataLayerParams) as LinkedTreeMap<String, Any>?)
            ?.mapValues { it.value as String }
        map?.let {
            params.putAll(it)
        }
        return params
    }

    fun getWebtrekkMutableParams(params: MutableMap<String, String> = mutableMapOf()): MutableMap<String, String> {
        // Only cat_sito is read from this map. If the config or manager is null, params is
        // returned untouched.
        val map = UnitedApp.instance.getConfigurationValue(ConfigKey.WebtrekkDataLayerParams) as LinkedTreeMap<String, String>?
        map?.let {
            val catSito =  it["cat_sito"]
            UnitedApp.instance.manager?.let { manager ->
                val catSezione = "$catSito-${manager.selectedGenre?.name}"
                val catSottosezione = "$catSezione-${manager.selectedChannel?.lcn}"
                params["cat_sezione"] = catSezione
                params["cat_sottosezione"] = catSottosezione
            }
        }

        return params
    }

    fun getAllWebtrekkDataParams(params: MutableMap<String, String> = mutableMapOf()): MutableMap<String, String> {
        // Mutable params are written second, so they override data-layer keys with the same name.
        // A passed-in map is changed in place and returned.
        params.putAll(getWebtrekkDataLayerParams())
        params.putAll(getWebtrekkMutableParams())
        return params
    }
}
