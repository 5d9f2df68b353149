/*
 * MainActivity hosts the main screen: a toolbar with a title switcher, a bottom navigation that
 * swaps the radio, favorite and search fragments, and a mini player that opens a player screen for
 * a result. Until the app-wide alreadyAnimated flag is set, it shows the intro fragment and
 * refuses navigation taps. resetSplash also keeps the toolbar, navigation and mini player
 * invisible and disabled until splashCompleted reverses that. splashCompleted also applies any
 * pending deep link. A deep link from onNewIntent or the launch intent selects a channel by
 * number, but only once the manager has loaded its channels.
 */
package gartetra.unitedmusic.ui.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextSwitcher

import androidx.appcompat.widget.Toolbar

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.gartetra.common.utils.AnimationUtils

import gartetra.unitedmusic.ConfigKey
import gartetra.unitedmusic.R
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.ext.animateContainer
import gartetra.unitedmusic.ext.genre as connectedGenre
import gartetra.unitedmusic.ext.primaryGenre as connectedPrimaryGenre
import gartetra.unitedmusic.ext.initTitle
import gartetra.unitedmusic.ext.getManager
import gartetra.unitedmusic.ext.moveInBottom
import gartetra.unitedmusic.model.Channel
import gartetra.unitedmusic.ui.fragment.AbsFragment
import gartetra.unitedmusic.ui.fragment.FavoriteFragment
import gartetra.unitedmusic.ui.fragment.FragmentIntro
import gartetra.unitedmusic.ui.fragment.RadioFragment
import gartetra.unitedmusic.ui.fragment.SearchFragment
import gartetra.unitedmusic.ui.widget.MiniPlayer
import gartetra.unitedmusic.utils.WebtrekkUtils

class MainActivity : AbsActivity(), BottomNavigationView.OnNavigationItemSelectedListener, BottomNavigationView.OnNavigationItemReselectedListener {

    /**
     * Only a successful sync with a RadioFragment on screen resets its position; a false value or
     * any other fragment does nothing.
     */
    override var syncListener: ((Boolean) -> Unit)? = { synced ->
        if (synced) {
            when (val fragment = getCurrentFragment()) {
                is RadioFragment -> {
                    Log.d("RESET", "onNavigationItemReselected")
                    fragment.resetPosition()
                }
            }
        }
    }

    /**
     * Read from the app object on every access, so it changes as soon as the flag is set
     * elsewhere, without state kept here.
     */
    private val shouldAnimate: Boolean
        get() = !UnitedApp.instance.alreadyAnimated

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        initTitle()
        val bottomNavigation = findViewById<BottomNavigationView>(R.id.navigationView)
        // Runs before any reveal so that splashCompleted always starts from zero alpha and
        // disabled chrome.
        resetSplash()
        bottomNavigation.setOnNavigationItemSelectedListener(this)
        bottomNavigation.setOnNavigationItemReselectedListener(this)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = null

        // When the intro has already played, the chrome is revealed at once. The mini player fade
        // is delayed only if a manager exists and reports it will not show the mini player. For
        // example, a null manager gives null == false, which is false, so there is no delay.
        if (!shouldAnimate) {
            splashCompleted(getManager()?.willShowMiniPlayer() == false)
        }

        miniPlayer?.let {
            it.init {
                // Both player screens use the same request code, so onActivityResult treats their
                // results alike.
                if (getManager()?.selectedGenre?.usesDynamicAudioStreams == true) {
                    startActivityForResult(PlayerNewsActivity.getIntent(this), PlayerActivity.REQUEST_CODE)
                } else {
                    startActivityForResult(PlayerActivity.getIntent(this), PlayerActivity.REQUEST_CODE)
                }
            }
            // The mini player reports a margin when its visibility changes, and the content
            // container is animated to that margin.
            it.onVisibilityChanged = (object : MiniPlayer.OnVisibilityChanged {
                override fun onVisibilityChanged(margin: Double) {
                    animateContainer(margin)
                }
            })
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // processDeeplinkEventually reads the activity's intent property, so the new intent must
        // be stored first.
        this.intent = intent
        processDeeplinkEventually()
    }

    // The last group of the configured deep link regex is the channel's LCN
    private fun processDeeplinkEventually() {
        intent?.let {
            if (it.action == Intent.ACTION_VIEW) {
                val dataString = it.dataString ?: return
                val regex = UnitedApp.instance.getConfigurationValue<String>(ConfigKey.DeepLinkRegex) ?: return
                val match = Regex(regex).matchEntire(dataString)
                val id = match?.groupValues?.lastOrNull() ?: return
                // Returning here leaves intent.data intact, so splashCompleted can apply the same
                // link once channels are loaded.
                if (!(getManager()?.isLoadCompleted == true && getManager()?.channels != null)) return

                // The captured text is parsed as an Int and compared with each channel's lcn, and
                // the first match wins; if none match, nothing changes.
                val channel = getManager()?.channels?.firstOrNull { it.lcn == id.toInt() } ?: return
                getManager()?.radioManager?.pause()
                getManager()?.setSelectedChannel(channel.connectedGenre, channel)
                // Clearing the data stops a later splashCompleted from selecting the same channel
                // again.
                it.data = null
            }
        }
    }

    /**
     * Looked up on every access rather than cached.
     */
    val miniPlayer: MiniPlayer?
        get() = findViewById(R.id.viewMiniPlayer)

    fun showNavigationIcon() {
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.icon_setting)
    }

    override fun setTitle(title: CharSequence?) {
        // INVISIBLE rather than GONE keeps the switcher's space in the toolbar while no title is
        // shown.
        if (title == null) {
            findViewById<TextSwitcher>(R.id.toolbarTitle).visibility = View.INVISIBLE
        } else {
            findViewById<TextSwitcher>(R.id.toolbarTitle).visibility = View.VISIBLE
        }
        findViewById<TextSwitcher>(R.id.toolbarTitle)?.setText(title)
    }

    override fun getStartingFragment(): AbsFragment {
        // The intro fragment is the first screen only while the splash animation has not yet
        // played.
        return if (shouldAnimate)
            FragmentIntro()
        else
            RadioFragment()
    }

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        // Returning false while the intro is pending rejects the tap, so the bottom navigation
        // does not move its selection.
        return when (shouldAnimate) {
            true -> false
            false -> {
                setTitle(null)
                openMenuFragment(menuItem.itemId)
                true
            }
        }
    }

    fun openMenuFragment(menuItemId: Int) {
        val fragment = when (menuItemId) {
            // Unknown ids fall back to a default RadioFragment, unlike nav_radio, which goes
            // through newInstance(false).
            R.id.nav_radio -> RadioFragment.newInstance(false)
            R.id.nav_favorite -> FavoriteFragment.newInstance()
            R.id.nav_search -> SearchFragment.newInstance()
            else -> RadioFragment()
        }
        // Removes the settings icon that showNavigationIcon may have set.
        findViewById<Toolbar>(R.id.toolbar).navigationIcon = null
        replaceFragment(fragment, false)
    }

    private fun resetSplash() {
        findViewById<AppBarLayout>(R.id.appbarLayout).isEnabled = false
        findViewById<View>(R.id.viewMiniPlayer).isEnabled = false
        findViewById<BottomNavigationView>(R.id.navigationView).isEnabled = false

        findViewById<AppBarLayout>(R.id.appbarLayout).alpha = 0f
        findViewById<BottomNavigationView>(R.id.navigationView).alpha = 0f
        findViewById<View>(R.id.viewMiniPlayer).alpha = 0f
        findViewById<LinearLayout>(R.id.bottomContainer).alpha = 0f
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (val fragment = getCurrentFragment()) {
            is RadioFragment -> fragment.onActivityResult(requestCode, resultCode, data)
            else -> {
                val channel = data?.getParcelableExtra<Channel>(PlayerActivity.SELECTED_CHANNEL)
                getManager()?.setSelectedChannel(channel?.connectedPrimaryGenre, channel)
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    fun splashCompleted(shouldDelay: Boolean = true) {
        // All of this is posted 250 ms later on the navigation view. The deep link is handled
        // first, then the chrome fades in over 250 ms and is re-enabled. The mini player listener
        // is registered, and the mini player jumps to full alpha after an optional 250 ms start
        // delay.
        findViewById<BottomNavigationView>(R.id.navigationView).postDelayed({
            processDeeplinkEventually()

            findViewById<BottomNavigationView>(R.id.navigationView)?.moveInBottom()
            findViewById<AppBarLayout>(R.id.appbarLayout)?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.move_in_view_top))

            findViewById<AppBarLayout>(R.id.appbarLayout)?.animate()?.alpha(1f)?.setDuration(250L)?.start()
            findViewById<BottomNavigationView>(R.id.navigationView)?.animate()?.alpha(1f)?.setDuration(250L)?.start()
            findViewById<LinearLayout>(R.id.bottomContainer)?.animate()?.alpha(1f)?.setDuration(250L)?.start()

            findViewById<AppBarLayout>(R.id.appbarLayout).isEnabled = true
            findViewById<View>(R.id.viewMiniPlayer).isEnabled = true
            findViewById<BottomNavigationView>(R.id.navigationView).isEnabled = true

            miniPlayer?.registerListener()
            findViewById<View>(R.id.viewMiniPlayer)?.animate()?.alpha(1f)?.setStartDelay(if (shouldDelay) 250L else 0L)?.setDuration(0L)?.start()

            WebtrekkUtils.trackScreenEvent(WebtrekkUtils.TrackingPage.HOME)

        }, 250)
    }

    override fun onPause() {
        Log.d(TAG, "Called onPause")
        super.onPause()
    }

    override fun onResume() {
        Log.d(TAG, "Called onResume")
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
        // Tracks the home screen on every start once loading is complete, in addition to the
        // tracking call in splashCompleted.
        if (UnitedApp.instance.manager?.isLoadCompleted == true) {
            WebtrekkUtils.trackScreenEvent(WebtrekkUtils.TrackingPage.HOME)
        }
    }

    override fun onNavigationItemReselected(menuItem: MenuItem) {
        // Reselecting any tab resets the list position, but only when a RadioFragment is the
        // current fragment.
        when (val fragment = getCurrentFragment()) {
            is RadioFragment -> {
                Log.d("RESET", "onNavigationItemReselected")
                fragment.resetPosition()
            }
        }
    }

    companion object {
        const val TAG = "MainActivity"
    }
}
