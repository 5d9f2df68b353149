/*
 * Base class for the app's activities. On create it subscribes to the RTILab user stream and
 * stores each user in the UnitedApp singleton. While resumed it registers a Cast session listener
 * and polls the audio route. onResume and onPause must stay paired, because they add and remove
 * the listener, start and stop polling, and set the app-in-background flag that onDestroy reads
 * before it tears down the radio manager and player service. Favorite toggling needs a known user
 * uid; with one it shows a snackbar that can undo the toggle, and without one it opens the login
 * request dialog.
 */
package gartetra.unitedmusic.ui.activity

import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat

import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.material.snackbar.Snackbar

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import it.mediaset.lab.sdk.RTILabSDK
import it.mediaset.lab.sdk.UserEvent

import gartetra.unitedmusic.R
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.ext.getRadioManager
import gartetra.unitedmusic.ext.getSharedManager
import gartetra.unitedmusic.model.Channel
import gartetra.unitedmusic.player.PlayerService
import gartetra.unitedmusic.utils.AndroidAutoUtils
import gartetra.unitedmusic.utils.RTIRegistrationUtils
import gartetra.unitedmusic.utils.WebtrekkUtils

abstract class BaseActivity : AppCompatActivity() {

    companion object {
        /**
         * Delay in milliseconds between audio route polls; each poll posts the next one, so this
         * is the polling interval.
         */
        const val ROUTE_CHANGE_DELAY = 1000L
    }

    /**
     * Copied into UnitedApp on every onResume, so a value assigned after resume takes effect only
     * at the next resume.
     */
    open var syncListener: ((Boolean) -> Unit)? = null
    var userListener: ((user: UserEvent) -> Unit)? = null
    /**
     * The getter reads the application-wide value, not the backing field, so every activity sees
     * the same user; the setter writes both.
     */
    var lastUser: UserEvent? = null
        get() = UnitedApp.instance.lastUser
        set(value) {
            UnitedApp.instance.lastUser = value
            field = value
        }

    /**
     * A single instance is kept so that the listener removed in onPause is the same object added
     * in onResume.
     */
    private var mSessionManagerListener: SessionManagerListener<Session>

    init {
        mSessionManagerListener = SessionManagerListenerImpl()
    }

    /**
     * Looked up again on each access; any exception from getting the shared CastContext yields
     * null, so callers use safe calls.
     */
    protected val mCastSession: CastSession?
        get() {
            try {
                return CastContext.getSharedInstance(this).sessionManager.currentCastSession
            } catch (e: Exception) {
                return null
            }
        }

    protected val mSessionManager: SessionManager?
        get() {
            try {
                return CastContext.getSharedInstance(this).sessionManager
            } catch (e: Exception) {
                return null
            }
        }

    private var userSubscription: Disposable? = null

    /**
     * Bound to the main looper, so each route poll runs on the UI thread.
     */
    private val routeChangedListenerHandler = Handler(Looper.getMainLooper())

    // Polls the current audio route and tracks every change
    private val routeChangedListenerRunnable = Runnable {
        val newRoute = WebtrekkUtils.getRouteValues(this)
        val prevRoute = UnitedApp.instance.currentRoute

        if (prevRoute != null && prevRoute != newRoute) {
            WebtrekkUtils.trackEvent(WebtrekkUtils.TrackingEvent.AUDIOROUTE_CHANGE)
            UnitedApp.instance.currentRoute = newRoute
        }


        if (UnitedApp.instance.currentRoute == null)
            UnitedApp.instance.currentRoute = newRoute

        // Re-posting keeps polling alive until stopRouteListener removes the pending callback in
        // onPause.
        startRouteListener()
    }

    private fun startRouteListener() {
        routeChangedListenerHandler.postDelayed(routeChangedListenerRunnable, ROUTE_CHANGE_DELAY)
    }

    private fun stopRouteListener() {
        routeChangedListenerHandler.removeCallbacks(routeChangedListenerRunnable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        WebtrekkUtils.init()


        // Users are delivered on the main thread; the Disposable is kept so onDestroy can end the
        // subscription, and errors are only logged.
        userSubscription = RTILabSDK.getRTILabContext().user()
            .observeOn(AndroidSchedulers.mainThread()).subscribe(
                { user ->
                    lastUser = user
                    userListener?.invoke(user)
                },
                { error ->
                    Log.d("ERROR", error.message ?: "null")
                }
            )
    }

    override fun onDestroy() {
        userSubscription?.dispose()
        // Teardown happens only when AndroidAutoUtils reports the app killed and onPause has
        // marked the app as being in the background.
        if (AndroidAutoUtils.checkAppWasKilled() && UnitedApp.instance.appIsInBackground) {
            getRadioManager()?.destroy()
            PlayerService.stopService(this)
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        mSessionManager?.addSessionManagerListener(mSessionManagerListener)
        startRouteListener()
        UnitedApp.instance.appIsInBackground = false
        // Hands this activity's sync listener to the application while it is in the foreground.
        UnitedApp.instance.syncListener = syncListener
    }

    override fun onPause() {
        super.onPause()
        UnitedApp.instance.appIsInBackground = true
        mSessionManager?.removeSessionManagerListener(mSessionManagerListener)
        stopRouteListener()
    }

    /**
     * Called for started, resumed and ended Cast sessions; only a non-null session reselects the
     * channel, but the options menu is invalidated in every case.
     */
    open fun onChromecastDeviceFound(session: CastSession?) {
        if (session != null) {
            UnitedApp.instance.manager?.setSelectedChannel()
        }
        invalidateOptionsMenu()
    }

    private inner class SessionManagerListenerImpl : SessionManagerListener<Session> {
        override fun onSessionSuspended(session: Session, reason: Int) {
        }

        override fun onSessionStarted(session: Session, sessionId: String) {
            if (session is CastSession)
                onChromecastDeviceFound(session)
        }

        override fun onSessionResumed(session: Session, wasSuspended: Boolean) {
            if (session is CastSession)
                onChromecastDeviceFound(session)
        }

        override fun onSessionEnded(session: Session, error: Int) {
            // When a session ends, the ShoutCast player is unmuted before the shared session
            // handling runs.
            UnitedApp.instance.manager?.radioManager?.getShoutCast()?.unmutePlayer()
            if (session is CastSession)
                onChromecastDeviceFound(session)
        }

        override fun onSessionEnding(session: Session) {
        }

        override fun onSessionResumeFailed(session: Session, error: Int) {
        }

        override fun onSessionResuming(session: Session, sessionId: String) {
        }

        override fun onSessionStartFailed(session: Session, error: Int) {
        }

        override fun onSessionStarting(session: Session) {
        }

    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    fun getStatusBarHeight(): Int {
        val r = Rect()
        window.decorView.getWindowVisibleDisplayFrame(r)
        // Pixel top of the window's visible display frame, taken as the status bar height.
        return r.top
    }

    fun getToolbarHeight(): Int {
        var actionBarHeight = 0
        val tv = TypedValue()
        // If the theme does not resolve actionBarSize, the height stays 0.
        if (theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight =
                TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
        }
        return actionBarHeight
    }


    private fun goToLoginRequestDialog() {
        RTIRegistrationUtils.showLoginRequestDialog(this, lastUser)
    }

    fun goToLogin() {
        RTIRegistrationUtils.goToLogin(lastUser)
    }

    private fun showSnackBarFavorite(
        viewContainer: ViewGroup,
        channel: Channel?,
        cancel: Boolean = true,
        callback: ((channel: Channel?) -> Unit)?
    ) {
        val font =
            ResourcesCompat.getFont(
                this,
                R.font.walsheim_pro_regular
            )

        // Read after the toggle has happened, so the message reflects the new state: a channel
        // that is now a favorite shows added_to_favorites, otherwise removed_from_favorite.
        val title =
            if (getSharedManager()?.isFavorite(channel?.lcn) == true) R.string.added_to_favorites else R.string.removed_from_favorite

        val snackbar: Snackbar =
            Snackbar.make(viewContainer, title, Snackbar.LENGTH_LONG)
        val snackbarView: TextView = snackbar.view.findViewById(R.id.snackbar_text)
        val snackbarAction: TextView = snackbar.view.findViewById(R.id.snackbar_action)
        snackbarAction.isAllCaps = false
        snackbarAction.setTypeface(font, Typeface.NORMAL)
        snackbarView.setTypeface(font, Typeface.NORMAL)
        if (cancel)
            // Undo toggles again with cancel set to false, so the second snackbar offers no action
            // and the undos cannot chain; the callback is invoked again.
            snackbar.setAction(R.string.cancel) {
                toggleFavorite(viewContainer, channel, false, callback)
            }
        snackbar.show()
    }

    fun toggleFavorite(
        viewContainer: ViewGroup,
        channel: Channel?,
        cancel: Boolean = true,
        callback: ((channel: Channel?) -> Unit)?
    ) {
        // A missing profile or uid counts as logged out and leads to the login request dialog.
        val uid = lastUser?.profile()?.uid()

        if (uid != null) {
            // A null shared manager counts as a failed toggle; the snackbar and callback run only
            // when the toggle reports true.
            val toggle = getSharedManager()?.toggleFavorite(this, channel) ?: false
            if (toggle) {
                showSnackBarFavorite(viewContainer, channel, cancel, callback)
                callback?.invoke(channel)
            }
        } else {
            goToLoginRequestDialog()
        }
    }
}
