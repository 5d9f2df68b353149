/*
 * Sets up the process-wide app state for the radio player and keeps the user's remote preferences
 * in step with local favorites and channel selection. onCreate starts Firebase, the RTI Lab SDK,
 * the notification channel, the ApplicationManager, a headset receiver and a memory-trim callback
 * that marks the app as backgrounded. When the configuration finishes loading, AdsWizz and Nielsen
 * are started and remote preferences are fetched once. Remote preferences are fetched again each
 * time the app returns to the foreground. Both fetch paths write into the shared manager's
 * favorites and lastChannel, and they cache the response so that playbackDictionary can be rebuilt
 * from it.
 */
package gartetra.unitedmusic.application

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.text.TextUtils
import android.util.Log

import com.adswizz.sdk.AdswizzSDK
import com.adswizz.sdk.AdswizzSDKConfig
import com.adswizz.sdk.AdswizzSDKServer
import com.adswizz.sdk.debug.LoggingBehavior
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.internal.LinkedTreeMap
import com.gartetra.common.ApplicationConfiguration

import io.reactivex.android.schedulers.AndroidSchedulers

import it.mediaset.lab.login.kit.RTILabLoginKit
import it.mediaset.lab.sdk.RTILabSDK
import it.mediaset.lab.sdk.UserEvent

import gartetra.unitedmusic.ConfigKey
import gartetra.unitedmusic.R
import gartetra.unitedmusic.ext.genre as connectedGenre
import gartetra.unitedmusic.ext.getManager
import gartetra.unitedmusic.ext.getRadioManager
import gartetra.unitedmusic.ext.getSharedManager
import gartetra.unitedmusic.player.ShoutCastPlayer
import gartetra.unitedmusic.receiver.HeadsetReceiver
import gartetra.unitedmusic.rti.ConfigResolver
import gartetra.unitedmusic.rti.RtiServicesController
import gartetra.unitedmusic.rti.model.PlaybackDictionary
import gartetra.unitedmusic.rti.model.PlaybackPreferenceResponse
import gartetra.unitedmusic.utils.NielsenSDK
import gartetra.unitedmusic.utils.WebtrekkUtils

class UnitedApp : ApplicationConfiguration() {

    private var nielsenSDK: NielsenSDK? = null
    var manager: ApplicationManager? = null
    var alreadyAnimated = false
    var currentRoute: WebtrekkUtils.AudioRoute? = null
    var lastReferrer: WebtrekkUtils.Referrer? = null
    /**
     * The setter clears the cached playbackDictionary before storing the new response, so the next
     * read of playbackDictionary rebuilds it from this response.
     */
    var lastPreferenceResponse: PlaybackPreferenceResponse? = null
        set(value) {
            playbackDictionary = null
            field = value
        }
    var lastUser: UserEvent? = null
    /**
     * Called by the foreground sync with true when it switched to the remotely preferred channel,
     * and with false in every other case.
     */
    var syncListener: ((Boolean) -> Unit)? = null
    /**
     * Set to true only on a foreground transition, and reset to false on every background
     * transition.
     */
    var appMightNeedPodcastReload = false

    override fun onConfigurationLoadCompleted() {
        // AdsWizz is initialised before the base class finishes its own completion handling, and
        // the manager is filled only after that handling runs.
        initAdsWizz()
        super.onConfigurationLoadCompleted()
        // The safe call skips filling if onCreate has not yet created the manager.
        manager?.fillConfiguration(this)
        nielsenSDK = NielsenSDK(
            applicationContext,
            getConfigurationValue(ConfigKey.NielsenAppInfo),
            getConfigurationValue(ConfigKey.NielsenPageViewParameters)
        )
        registerActivityLifecycleCallbacks(nielsenSDK)

        // The fetched response replaces lastPreferenceResponse, and this in turn invalidates the
        // cached playbackDictionary.
        loadRemotePreferences {
            lastPreferenceResponse = it
        }
    }

    override fun getEncryptedKey(): String = "ENCRYPTION_KEY_PLACEHOLDER"

    override fun onCreate() {
        super.onCreate()
        // Publishing the instance here makes it reachable from the companion helpers. Reading it
        // before onCreate throws UninitializedPropertyAccessException.
        instance = this

        FirebaseApp.initializeApp(this)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        RTILabSDK.with(this, ConfigResolver(), RTILabLoginKit::class.java)

            createNotificationChannel()
            this.manager = ApplicationManager(applicationContext)

        val receiver = HeadsetReceiver()
        val filter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
        registerReceiver(receiver, filter)

        val componentCallbacks = object : ComponentCallbacks2 {
            override fun onConfigurationChanged(newConfig: Configuration) {}

            override fun onLowMemory() {
                Log.d("ON LOW MEMORY", true.toString())
            }

            // TRIM_MEMORY_UI_HIDDEN means every UI of the process is hidden. Through the
            // appIsInBackground setter, this fires appGoesBackground only if the app was in the
            // foreground.
            override fun onTrimMemory(level: Int) {
                if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                    appIsInBackground = true
                }
            }
        }

        registerComponentCallbacks(componentCallbacks)
    }

    private fun initAdsWizz() {
        val adsParams =
            getConfigurationValue<LinkedTreeMap<String, String>>(ConfigKey.AdswizzParameters)

        // Missing keys, or a missing parameter map, yield null values that are passed straight to
        // the SDK.
        val installationId: String? = adsParams?.get("installationId")
        val playerId: String? = adsParams?.get("playerId")
        val adswizzServerURL: String? = adsParams?.get("adswizzServerURL")

        AdswizzSDK.addLoggingBehavior(LoggingBehavior.INFORMATIONAL)
        AdswizzSDK.addLoggingBehavior(LoggingBehavior.ERRORS)

        val config = AdswizzSDKConfig()
        config.gdprConsentValue = AdswizzSDKConfig.GDPRConsent.GRANTED

        val server = AdswizzSDKServer.createHTTPServer(adswizzServerURL)

        AdswizzSDK.init(this, installationId, playerId, server, config)

        Log.d(
            "initAdsWizz",
            "Initialized AdsWizz with $playerId - $installationId $adswizzServerURL"
        )
    }

    fun startInterstitial() {
        val ad = InterstitialAd(applicationContext)
        val adsParams =
            getConfigurationValue<LinkedTreeMap<String, String>>(ConfigKey.AdvertisingUnits)

        val interstitialAdUnitID: String? = adsParams?.get("interstitial")
        ad.adUnitId = interstitialAdUnitID
        ad.loadAd(AdRequest.Builder().build())
        // The listener shows the interstitial as soon as it finishes loading. No failure handling
        // is attached.
        ad.adListener = object : AdListener() {
            override fun onAdLoaded() {
                ad.show()
            }
        }
    }


    /**
     * Looks the value up by the enum constant's name through the string-keyed overload. T is
     * chosen by the caller and is not checked here.
     */
    fun <T : Any> getConfigurationValue(key: ConfigKey): T =
        getConfigurationValue(key.name)


    override fun getBuildVersion(): Int = 126

    /**
     * Starts as true, so the first assignment of false counts as a transition and runs
     * appGoesForeground. Assigning the current value again runs neither hook.
     */
    var appIsInBackground = true
        set(value) {
            if (field != value) {
                if (value) appGoesBackground() else appGoesForeground()
            }
            field = value
        }

    private fun appGoesBackground() {
        appMightNeedPodcastReload = false
    }

    private fun appGoesForeground() {
        val manager = getManager()
        val selectedChannel = manager?.selectedChannel
        val selectedGenre =
            if (selectedChannel != null) selectedChannel.connectedGenre
            else null
        // Example: the selected genre uses dynamic streams and nothing is playing, so the flag
        // becomes true. If there is no radio manager, isPlaying() != true also holds, so the flag
        // is true as well.
        appMightNeedPodcastReload =
            selectedGenre != null && selectedGenre.usesDynamicAudioStreams &&
                    getRadioManager()?.isPlaying() != true
        // Uses the user and listener cached on this instance. With no user, the listener just
        // receives false.
        getSyncChannelSelected(lastUser, syncListener)
    }

    var playbackDictionary: PlaybackDictionary? = null
        get() {
            // The fallback order is the remote response's playbackState, then the dictionary
            // stored by the shared manager, then a new empty PlaybackDictionary. The result stays
            // cached until lastPreferenceResponse is set again.
            if (field == null) {
                field = lastPreferenceResponse?.playbackState
                    ?: manager?.sharedManager?.getPlayBackDictionary(this)
                            ?: PlaybackDictionary()
            }
            return field
        }

    // Merges the remote favorites and switches to the remotely selected channel if it differs.
    private fun getSyncChannelSelected(user: UserEvent?, callback: ((Boolean) -> Unit)?) {
        // The run branch below handles a missing user, profile or uid by reporting false without
        // any request.
        user?.profile()?.uid()?.let { guid ->
            RtiServicesController(this).getPreferences(guid) { prefs ->
                UnitedApp.instance.lastPreferenceResponse = prefs
                // Remote favorites are only added when absent, so local ones are kept. The
                // launch-time loadRemotePreferences clears the list first instead.
                prefs?.favorites?.distinct()?.let {
                    it.forEach {
                        getSharedManager()?.favorites?.let { favs ->
                            if (!favs.contains(it)) getSharedManager()?.favorites?.add(
                                it
                            )
                        }
                    }
                }
                prefs?.channel?.let {
                    if (!TextUtils.isEmpty(it)) {
                        // The ids are compared as integers, so "07" matches "7". Both strings must
                        // therefore parse as numbers.
                        getManager()?.channels?.firstOrNull { channel -> Integer.parseInt(channel.lcnId) == Integer.parseInt(it) }
                            ?.let { preferredChannel ->
                                val isSameChannel = getManager()?.selectedChannel?.let { current ->
                                    if (current.lcnId != null && Integer.parseInt(current.lcnId) == Integer.parseInt(
                                            preferredChannel.lcnId
                                        )
                                    )
                                        return@let true
                                    else return@let false
                                } ?: false
                                if (!isSameChannel) {
                                    getSharedManager()?.lastChannel = preferredChannel
                                    val radio = getRadioManager()
                                    // While audio is playing, genre and channel are set in one
                                    // call. Otherwise the channel is set first and the genre is
                                    // assigned separately.
                                    if (radio != null && radio.isPlaying()) {
                                        getManager()?.setSelectedChannel(preferredChannel.connectedGenre, preferredChannel)
                                    } else {
                                        getManager()?.setSelectedChannel(channel = preferredChannel)
                                        getManager()?.selectedGenre = preferredChannel.connectedGenre
                                    }
                                    callback?.invoke(true)
                                    // Returning from the getPreferences lambda skips the false
                                    // callback below, so a switch reports only true.
                                    return@getPreferences
                                }
                            }

                    }
                }
                callback?.invoke(false)
            }
        } ?: run {
            callback?.invoke(false)
        }
    }

    companion object {

        const val TAG = "UnitedApp"
        /**
         * The setter is private, so only onCreate assigns it.
         */
        lateinit var instance: UnitedApp
            private set

        fun loadRemotePreferences(callback: (PlaybackPreferenceResponse?) -> Unit) {
            // Each emission of the user stream is handled on the main thread and may trigger a new
            // preferences request. A stream error reports null.
            RTILabSDK.getRTILabContext().user()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it.profile()?.uid() != null) {
                        val guid = it.profile()!!.uid()!!
                        val controller = RtiServicesController(instance)
                        controller.getPreferences(guid) { prefs ->
                            prefs?.favorites?.distinct()?.let {
                                // The local favorites are replaced wholesale by the distinct
                                // remote list. An absent remote list leaves them untouched.
                                getSharedManager()?.favorites?.clear()
                                it.forEach {
                                    getSharedManager()?.favorites?.add(it)
                                }
                            }
                            prefs?.channel?.let {
                                if (!TextUtils.isEmpty(it)) {
                                    instance.manager?.let { manager ->
                                        manager.channels?.filter {channel ->
                                            channel?.lcnId != null && Integer.parseInt(channel.lcnId) == Integer.parseInt(it)
                                        }?.let { chans ->
                                            var chan = chans.firstOrNull { chan ->
                                                chan.genre == instance.manager?.selectedGenre?.name
                                            }
                                            if (chan == null && chans.isNotEmpty()) {
                                                chan = chans.first()
                                            }
                                            chan?.let {
                                                // Only lastChannel is recorded here. The current
                                                // selection is not changed at launch.
                                                getSharedManager()?.lastChannel = it
                                            }
                                        }
                                    }
                                }
                            }
                            // Runs after both updates, including when prefs is null, so the caller
                            // always receives the response.
                            callback(prefs)
                        }
                    } else {
                        callback(null)
                    }
                }, {
                    callback(null)
                })
        }
    }

    fun createNotificationChannel() {
        // Notification channels exist only from API 26 onward, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                ?: return
            val name = getString(R.string.channel_name)
            val descriptionText = getString(R.string.channel_name)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // The channel id is shared with ShoutCastPlayer, so the player's notifications are
            // posted into this channel. The name resource also serves as the description.
            val channel = NotificationChannel(ShoutCastPlayer.CHANNEL_ID, name, importance).apply {
                description = descriptionText
            }

            notificationManager.createNotificationChannel(channel)
        }
    }
}
