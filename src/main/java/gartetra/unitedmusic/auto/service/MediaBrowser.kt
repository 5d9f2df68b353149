/*
 * Presents the radio catalogue to media browser clients, such as car head units, as a browse tree,
 * and passes their playback commands to the app's radio player. onCreate waits for the
 * ApplicationManager to finish loading, then binds PlayerService, adopts that player's
 * MediaSessionCompat, installs a session callback and publishes the session token. Browse requests
 * reach onLoadChildren, which serves a fixed root with two folders, the genre list, the favourites
 * or one genre's channels, and holds back the reply until the manager has loaded. Each item's
 * media id is a prefix constant plus a genre or channel name, and playable channel items also
 * carry their Channel as JSON so a later play request can rebuild it.
 */
package gartetra.unitedmusic.auto.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log
import androidx.media.MediaBrowserServiceCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import gartetra.unitedmusic.R
import gartetra.unitedmusic.application.ApplicationManager
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.ext.getRadioManager
import gartetra.unitedmusic.model.Channel
import gartetra.unitedmusic.model.Genre
import gartetra.unitedmusic.player.PlayerService
import gartetra.unitedmusic.player.shoutcast.SimpleControlDispatcher
import gartetra.unitedmusic.utils.AndroidAutoUtils
import gartetra.unitedmusic.utils.WebtrekkUtils

class MediaBrowser: MediaBrowserServiceCompat() {

    /**
     * The bound player service owns this session; it stays null until the binding connects, and
     * its token becomes this service's session token.
     */
    var mMediaSession: MediaSessionCompat? = null

    companion object {
        internal val TAG = "CAR_TAG"

        /**
         * ROOT_ID, HOME_ID and FAVORITE_ID name fixed folders, while GENRE_ID and CHANNEL_ID are
         * prefixes joined directly to a name, so a genre called Rock gets the id "genre_idRock"
         * and onLoadChildren strips the prefix to get "Rock" back.
         */
        private val GENRE_ID = "genre_id"
        private val HOME_ID = "home_id"
        private val ROOT_ID = "root_id"
        private val FAVORITE_ID = "favorite_id"
        private val CHANNEL_ID = "channel_id"
        /**
         * Extras key under which getFavorites and getChannelsForGenre store a channel as Gson
         * JSON, read back in onPlayFromMediaId.
         */
        private val CHANNEL_INFO_KEY = "channel_info_key"

        const val CUSTOM_ACTION_MANAGE_FAVORITE = "custom_action_manage_favorite"

        /**
         * Root extra telling the browser that content styles are supported.
         */
        private val CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED"

        /**
         * Root extra key for the display style of the browsable children returned by [onLoadChildren].
         */
        private val CONTENT_STYLE_BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT"
        /**
         * Root extra key for the display style of the playable children returned by [onLoadChildren].
         */
        private val CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT"
        /**
         * Content style value that displays items as list items with an icon.
         */
        private val CONTENT_STYLE_LIST_ITEM_HINT_VALUE = 1
        /**
         * Content style value that displays items as grid items with an icon.
         */
        private val CONTENT_STYLE_GRID_ITEM_HINT_VALUE = 2

        /**
         * Root extra that announces voice search; play-from-search requests then reach the session
         * callback's onPlayFromSearch.
         */
        private val EXTRA_MEDIA_SEARCH_SUPPORTED = "android.media.browse.SEARCH_SUPPORTED"
    }

    /**
     * Read once when the service object is constructed; when it is null, onCreate skips all setup
     * and onLoadChildren skips every branch.
     */
    val manager: ApplicationManager? = UnitedApp.instance.manager

    // The player service binding, released when this service is destroyed.
    private var playerConnection: ServiceConnection? = null

    override fun onDestroy() {
        // Releases the connection stored by onCreate; if loading never completed, nothing was
        // bound and the null check skips the call.
        playerConnection?.let { applicationContext.unbindService(it) }
        super.onDestroy()
    }

    override fun onCreate() {
        super.onCreate()

        // The player service is bound only inside the load-complete listener, so no session or
        // token exists before the manager reports that it has loaded.
        manager?.let { m ->
            m.fillConfiguration(UnitedApp.instance)
            m.onManagerLoaded = (object : ApplicationManager.OnManagerLoaded {
                override fun onLoadCompleted() {
                    // BIND_AUTO_CREATE creates PlayerService if it is not running, and the
                    // connection object is kept in playerConnection through also so onDestroy can
                    // unbind it.
                    applicationContext.bindService(Intent(applicationContext, PlayerService::class.java), object : ServiceConnection {
                        override fun onServiceConnected(name: ComponentName, service: IBinder) {
                            // A binder of any other type makes this cast throw ClassCastException.
                            val binder = service as PlayerService.PlayerBinder

                            mMediaSession = binder.service.getRadioPlayer()?.shoutCastPlayer?.mediaSession

                            // Makes the player's session connector refresh the queue it publishes
                            // on the session.
                            binder.service.getRadioPlayer()?.shoutCastPlayer?.mediaSessionConnector?.invalidateMediaSessionQueue()



                            // Setting a callback replaces any callback already on the session, so
                            // from here on client transport and play requests run through these
                            // overrides and go to the radio manager.
                            mMediaSession?.setCallback(object : MediaSessionCompat.Callback() {
                                override fun onPlayFromSearch(query: String, extras: Bundle) {
                                    // Search playback hands the raw query to AndroidAutoUtils
                                    // together with the manager.
                                    AndroidAutoUtils.playFromSearchQuery(m, query)
                                }


                                override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
                                    super.onPlayFromMediaId(mediaId, extras)

                                    // Only ids with the channel prefix start playback, and any
                                    // other id is ignored. Gson returns null for a null string, so
                                    // when the extras or CHANNEL_INFO_KEY are missing, the name
                                    // match runs instead; for example, "channel_idJazz Radio"
                                    // finds the channel named "Jazz Radio".
                                    mediaId?.let{id ->
                                        if(id.startsWith(CHANNEL_ID)){
                                            // With no CHANNEL_INFO_KEY string in the extras, the
                                            // channel is found by the name in its media id.
                                            var channel = Gson().fromJson<Channel>(extras?.getString(CHANNEL_INFO_KEY), object : TypeToken<Channel>() {}.type)
                                                ?: m.channels?.firstOrNull { CHANNEL_ID + it.name == id }
                                            // The channel's genre is found by comparing its genre
                                            // field with genre names; with no matching genre, or
                                            // no genre list, nothing is selected and nothing
                                            // plays.
                                            channel?.let { c ->
                                                var genre: Genre? = null

                                                m.genres?.let {g->
                                                    genre = g.firstOrNull { gen -> gen.name == c.genre }
                                                }

                                                // The selection is recorded in the manager before
                                                // playback starts.
                                                genre?.let { g ->
                                                    m.setSelectedChannel(g, c)
                                                    playChannel(g, c)
                                                }
                                            }
                                        }
                                    }
                                }

                                override fun onSkipToPrevious() {
                                    super.onSkipToPrevious()

                                    // Previous and next reach the Shoutcast player as a step of -1
                                    // or +1 through its position callback; when that callback is
                                    // unset, the request is dropped.
                                    getRadioManager()?.getShoutCast()?.onPlayerPositionChanged?.invoke(-1)
                                }

                                override fun onSkipToNext() {
                                    super.onSkipToNext()


                                    getRadioManager()?.getShoutCast()?.onPlayerPositionChanged?.invoke(1)
                                }

                                override fun onCommand(command: String, args: Bundle?, cb: ResultReceiver?) {
                                    super.onCommand(command, args, cb)
                                }

                                override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
                                    return super.onMediaButtonEvent(mediaButtonIntent)
                                }

                                // A null action name becomes an empty string, and a fresh
                                // dispatcher is created for each call.
                                override fun onCustomAction(action: String?, extras: Bundle?) {
                                    getRadioManager()?.getShoutCast()?.let {c ->
                                        c.mediaActionProvider.onCustomAction(c.player, SimpleControlDispatcher(), action?: "", extras)
                                    }

                                    // Runs after every custom action, whatever it was, so a
                                    // favourite added or removed from the car appears when clients
                                    // reload the favourites folder through onLoadChildren.
                                    notifyChildrenChanged(FAVORITE_ID)
                                }

                                override fun onPlay() {
                                    super.onPlay()
                                    getRadioManager()?.play()
                                }

                                override fun onPause() {
                                    super.onPause()
                                    getRadioManager()?.pause()
                                }

                                // Stop pauses the radio, the same as onPause, rather than ending
                                // it.
                                override fun onStop() {
                                    super.onStop()
                                    getRadioManager()?.pause()
                                }

                                override fun onPrepare() {
                                    getRadioManager()?.getShoutCast()
                                    super.onPrepare()
                                }

                                override fun onPrepareFromSearch(query: String?, extras: Bundle?) {
                                    super.onPrepareFromSearch(query, extras)
                                }
                            })

                            // MediaBrowserServiceCompat lets the session token be set only once
                            // and throws if it is set again, so a repeated connection keeps the
                            // first token. If the player had no session yet, the token stays null
                            // and a later connection can still set it.
                            if (sessionToken == null) {
                                sessionToken = mMediaSession?.sessionToken
                            }

                            Log.d(TAG, "Service connected ${name}")
                        }

                        override fun onServiceDisconnected(name: ComponentName) {
                            // Disconnection only logs; mMediaSession and its callback keep their
                            // last values.
                            Log.d(TAG, "Service disconnected ${name}")
                        }
                    }.also { playerConnection = it }, Context.BIND_AUTO_CREATE)
                }
            })
        }
    }

    /**
     * Each branch must either send a result now or call detach and send later, because the library
     * throws IllegalStateException when onLoadChildren returns having done neither.
     */
    override fun onLoadChildren(parentMediaId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        manager?.let {m->
            when(parentMediaId){
                ROOT_ID -> {
                    result.sendResult(getFirstLevel(applicationContext))
                }

                HOME_ID ->{
                    // While the manager is still loading, the reply waits on a load-complete
                    // listener that builds the genre list once data exists.
                    if(m.isLoadCompleted) {
                        result.sendResult(getGenres(applicationContext, m))
                    }else{
                        m.onManagerLoaded = (object : ApplicationManager.OnManagerLoaded {
                            override fun onLoadCompleted() {
                                result.sendResult(getGenres(applicationContext, m))
                            }
                        })

                        // detach marks the reply as pending, so the framework waits for the
                        // listener's sendResult instead of failing when this method returns.
                        result.detach()
                    }
                }

                FAVORITE_ID -> {
                    if (m.isLoadCompleted) {
                        result.sendResult(getFavorites(applicationContext, m))
                    } else {
                        m.onManagerLoaded = (object : ApplicationManager.OnManagerLoaded {
                            override fun onLoadCompleted() {
                                result.sendResult(getFavorites(applicationContext, m))
                            }
                        })

                        result.detach();
                    }
                }

                else -> {
                    if(parentMediaId.startsWith(GENRE_ID)) {
                        // Strips the prefix: for example, "genre_idPop" gives "Pop", which
                        // getChannelsForGenre matches against genre names.
                        val genreId = parentMediaId.substring(GENRE_ID.length)

                        // Here detach comes before both paths; on the loaded path the immediate
                        // sendResult is still the single answer.
                        result.detach()

                        if (m.isLoadCompleted) {
                            result.sendResult(getChannelsForGenre(applicationContext, genreId, m))
                        } else {
                            m.onManagerLoaded = (object : ApplicationManager.OnManagerLoaded {
                                override fun onLoadCompleted() {
                                    result.sendResult(getChannelsForGenre(applicationContext, genreId, m))
                                }
                            })
                        }
                    }else{
                        // Unknown parent ids, including channel ids, get an empty list.
                        result.sendResult(mutableListOf<MediaBrowserCompat.MediaItem>())
                    }
                }
            }
        }
    }

    /**
     * Every client gets the same root id and extras, whatever its package, uid or hints.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot {
        val bundle = Bundle()
        bundle.putBoolean(EXTRA_MEDIA_SEARCH_SUPPORTED,true)

        bundle.putBoolean(CONTENT_STYLE_SUPPORTED,true)

        // Both browsable folders and playable channels are asked to show as grid items.
        bundle.putInt(CONTENT_STYLE_BROWSABLE_HINT, CONTENT_STYLE_GRID_ITEM_HINT_VALUE);
        bundle.putInt(CONTENT_STYLE_PLAYABLE_HINT, CONTENT_STYLE_GRID_ITEM_HINT_VALUE);

        return BrowserRoot(ROOT_ID, bundle)
    }

    override fun onSearch(query: String, extras: Bundle?, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        // Browser search is left to the base class; voice playback goes through the session's
        // onPlayFromSearch instead.
        super.onSearch(query, extras, result)
    }

    /**
     * The first level holds two browsable folders, home (titled with the app name) and favourites,
     * whose ids lead back into onLoadChildren; their icons are vector drawables drawn to bitmaps.
     */
    private fun getFirstLevel(context: Context): MutableList<MediaBrowserCompat.MediaItem> {
        val firstLevelList = mutableListOf<MediaBrowserCompat.MediaItem>()

        val homeBuilder = MediaDescriptionCompat.Builder()
        homeBuilder.setMediaId(HOME_ID)
        homeBuilder.setTitle(context.getString(R.string.app_name))
        homeBuilder.setIconBitmap(AndroidAutoUtils.getBitmapFromVectorDrawable(context, R.drawable.tab_united))

        firstLevelList.add(MediaBrowserCompat.MediaItem(homeBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE))


        val favBuilder = MediaDescriptionCompat.Builder()
        favBuilder.setMediaId(FAVORITE_ID)
        favBuilder.setTitle(context.getString(R.string.favorite))
        favBuilder.setIconBitmap(AndroidAutoUtils.getBitmapFromVectorDrawable(context, R.drawable.tab_favorite))

        firstLevelList.add(MediaBrowserCompat.MediaItem(favBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE))

        return firstLevelList
    }

    /**
     * Each genre becomes a browsable folder with the id GENRE_ID plus its name; if two genres
     * share a name, both folders open the first one's channels.
     */
    private fun getGenres(context: Context, manager: ApplicationManager): MutableList<MediaBrowserCompat.MediaItem> {
        val genres = mutableListOf<MediaBrowserCompat.MediaItem>()
        manager?.let { m ->
            m.genres?.let { gl ->
                gl.forEach{ g->
                    val builder = MediaDescriptionCompat.Builder()
                    builder.setMediaId(GENRE_ID + g.name)
                    builder.setTitle(g.name)

                    // Image sources are tried in the order wallpaper, auto icon, selected icon,
                    // plain icon, and the first non-null one is kept whatever its type.
                    var image = g.getWallPaper(context)

                    if(image == null){
                        image = g.getIconResourceAuto(context)

                        if(image == null){
                            image = g.getIconResourceSel(context)

                            if(image == null){
                                image = g.getIconResource(context)
                            }
                        }
                    }
                    // An Int is taken as a drawable resource and drawn into a bitmap, and a String
                    // is parsed as an icon URI; any other value leaves the item without an icon.
                    if(image != null){
                        if(image is Int) {
                            var bitmap = AndroidAutoUtils.getBitmapFromVectorDrawable(context, image)
                            if (bitmap != null) {
                                builder.setIconBitmap(bitmap)
                            }
                        }

                        if(image is String){
                            builder.setIconUri(Uri.parse(image))
                        }
                    }

                    genres.add(MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE))
                }
            }
        }

        return genres
    }

    /**
     * Favourites become playable channel items with the genre as subtitle; unlike channels listed
     * under a genre, they use only the channel's auto icon, with no genre fallback.
     */
    private fun getFavorites(context: Context, manager: ApplicationManager): MutableList<MediaBrowserCompat.MediaItem> {
        val favorites =  mutableListOf<MediaBrowserCompat.MediaItem>()
        manager?.let { m ->
            m.getFavoritesChannel()?.let { fl ->
                    fl.forEach { f ->
                        val builder = MediaDescriptionCompat.Builder()
                        builder.setMediaId(CHANNEL_ID + f.name)
                        builder.setTitle(f.name)
                        builder.setSubtitle(f.genre)

                        var bundle = Bundle()
                        // The serialized channel lets onPlayFromMediaId rebuild the channel
                        // without looking it up by name.
                        bundle.putString(CHANNEL_INFO_KEY, Gson().toJson(f))

                    var image = f.getIconResourceAuto(context)

                    if(image != null){

                        if(image is String){
                            builder.setIconUri(Uri.parse(image))
                        }

                        if(image is Int) {
                            var bitmap = AndroidAutoUtils.getBitmapFromVectorDrawable(context, image)
                            if (bitmap != null) {
                                builder.setIconBitmap(bitmap)
                            }
                        }
                    }

                        builder.setExtras(bundle)

                    favorites.add(MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE))
                }
            }
        }

        return favorites
    }

    /**
     * Uses the first genre whose name equals genreId; an unknown name or a genre without a channel
     * list yields an empty list.
     */
    private fun getChannelsForGenre(context: Context, genreId: String, manager: ApplicationManager): MutableList<MediaBrowserCompat.MediaItem>{
        val channels = mutableListOf<MediaBrowserCompat.MediaItem>()
        var genre: Genre? = null

        manager?.let{
            it.genres?.let { gl ->
                genre = gl.firstOrNull { g -> g.name.equals(genreId) }
            }
        }

        if(genre != null) {
            genre!!.channelsList?.let { cl ->
                cl.forEach { c ->
                    val builder = MediaDescriptionCompat.Builder()
                    builder.setMediaId(CHANNEL_ID + c.name)
                    builder.setTitle(c.name)

                    var bundle = Bundle()
                    bundle.putString(CHANNEL_INFO_KEY, Gson().toJson(c))

                    // Icon fallback order: the channel's own auto icon first, then the genre's
                    // wallpaper, selected icon and plain icon.
                    var image = c.getIconResourceAuto(context)

                    if(image == null){
                        image = genre!!.getWallPaper(context)

                        if(image == null){
                            image = genre!!.getIconResourceSel(context)

                            if(image == null){
                                image = genre!!.getIconResource(context)
                            }
                        }
                    }

                    if(image != null){

                        // The Int and String cases are handled the same way as in getGenres.
                        if(image is Int) {
                            var bitmap = AndroidAutoUtils.getBitmapFromVectorDrawable(context, image)
                            if (bitmap != null) {
                                builder.setIconBitmap(bitmap)
                            }
                        }

                        if(image is String){
                            builder.setIconUri(Uri.parse(image))
                        }
                    }

                    builder.setExtras(bundle)

                    channels.add(MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE))
                }
            }

        }

        return channels
    }

    fun playChannel(genre: Genre, channel: Channel) {

        // The app-wide referrer is set to remote before the radio manager is asked to play.
        UnitedApp.instance.lastReferrer = WebtrekkUtils.Referrer.remote

        getRadioManager()?.playChannel(genre, channel)
    }
}
