/*
 * Covers sign-in through the login kit and the favourites that depend on it. settings, signIn and
 * player open the settings screen, fill the login dialog and open the player for the first
 * channel. The tests check the profile row and logout, restoring the user after the process ends,
 * sending a news position with the user's preferences, and favourites. For favourites, the test
 * covers the login prompt, undo, merging with server favourites and the favourites tab. Server
 * state is read back from the user's preferences URL.
 */
package gartetra.unitedmusic

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.ui.activity.MainActivity
import gartetra.unitedmusic.ui.activity.PlayerActivity
import gartetra.unitedmusic.ui.activity.SettingsActivity
import it.mediaset.lab.sdk.UserEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.net.URL
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class LoginFavouritesTest : AppTest() {

    private val manager get() = UnitedApp.instance.manager!!
    /**
     * The email is unique per test instance, so server preferences never carry over between runs.
     */
    private val email = "ada-${System.nanoTime()}@example.com"
    /**
     * The uid is a name-based UUID of the email bytes without dashes; the profile's uid must equal
     * it.
     */
    private val uid = UUID.nameUUIDFromBytes(email.toByteArray()).toString().replace("-", "")
    /**
     * A getter, so each read makes a new URL for the current uid.
     */
    private val preferences get() = URL("http://127.0.0.1:${StubServer.PORT}/rti/users/$uid/preferences")

    private fun settings(main: MainActivity): SettingsActivity {
        // The screen is started for a result and built from the captured intent. It is used once
        // btnLogin exists.
        main.startActivityForResult(SettingsActivity.getIntent(main), SettingsActivity.REQUEST_CODE)
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get().also {
            waitUntil(what = "the settings") { it.findViewById<View>(R.id.btnLogin) != null }
        }
    }

    private fun signIn(settings: SettingsActivity) {
        settings.findViewById<View>(R.id.btnLogin).performClick()
        waitUntil(what = "the sign-in dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's text1 takes the email and text2 the name. After the positive button, the
        // test waits for a LOGGED_IN user.
        dialog.findViewById<EditText>(android.R.id.text1)!!.setText(email)
        dialog.findViewById<EditText>(android.R.id.text2)!!.setText("Ada")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil(what = "the signed-in user") { UnitedApp.instance.lastUser?.state() == UserEvent.State.LOGGED_IN }
    }

    private fun player(main: MainActivity): PlayerActivity {
        val channels = main.findViewById<LinearLayout>(R.id.channelList)
        waitUntil(what = "the channels") { channels.childCount == 3 }
        // Opens the first channel, LCN 101, before the player is built.
        channels.getChildAt(0).performClick()
        return Robolectric.buildActivity(PlayerActivity::class.java, PlayerActivity.getIntent(main)).setup().get()
    }

    @Test
    fun theLoginKitSignsInShowsTheProfileRowAndLogsOut() {
        val main = AppHost.launch()
        val settings = settings(main)
        signIn(settings)
        val profile = UnitedApp.instance.lastUser!!.profile()!!
        assertEquals(uid, profile.uid())
        waitUntil(what = "the logout row") { settings.findViewById<View>(R.id.containerLogout).visibility == View.VISIBLE }
        assertTrue(settings.findViewById<Button>(R.id.btnLogout).text.contains("Ada"))
        // A closed settings screen hears no more user events.
        val closed = Robolectric.buildActivity(SettingsActivity::class.java, SettingsActivity.getIntent(main)).setup()
        val closedRow = closed.get().findViewById<View>(R.id.containerLogout)
        waitUntil(what = "the closed screen's logout row") { closedRow.visibility == View.VISIBLE }
        var heard = 0
        // The counter is set before stop and destroy, so any user event reaching this screen
        // afterwards would raise heard.
        closed.get().userListener = { heard++ }
        closed.pause().stop()
        UnitedApp.instance.appIsInBackground = false // the screen below comes back to the front
        closed.destroy()

        settings.findViewById<View>(R.id.btnLogout).performClick()
        // After logout, the open screen hides its row, while the destroyed screen's row keeps its
        // old visibility and heard stays 0.
        waitUntil(what = "the anonymous user") { settings.findViewById<View>(R.id.containerLogout).visibility == View.GONE }
        assertEquals(0, heard)
        assertEquals(View.VISIBLE, closedRow.visibility)
        // A null lastUser after logout counts as ANONYMOUS.
        assertEquals(UserEvent.State.ANONYMOUS, UnitedApp.instance.lastUser?.state() ?: UserEvent.State.ANONYMOUS)
    }

    @Test
    fun aSignedInUserIsRestoredWhenTheSdkStartsAgain() {
        signIn(settings(AppHost.launch()))
        // After endProcess the SDK is started again with the same resolver and login kit, and the
        // first user event it sends must be the same LOGGED_IN uid.
        endProcess()
        it.mediaset.lab.sdk.RTILabSDK.with(UnitedApp.instance, gartetra.unitedmusic.rti.ConfigResolver(), it.mediaset.lab.login.kit.RTILabLoginKit::class.java)
        var restored: UserEvent? = null
        it.mediaset.lab.sdk.RTILabSDK.getRTILabContext().user().subscribe { restored = it }
        waitUntil(what = "the restored user") { restored?.profile()?.uid() == uid }
        assertEquals(UserEvent.State.LOGGED_IN, restored!!.state())
    }

    @Test
    fun aNewsPositionIsSentWithTheUsersPreferences() {
        signIn(settings(AppHost.launch()))
        val news = manager.genres!![3]
        // Selects News's first channel and waits for the server preferences to contain its episode
        // path.
        manager.setSelectedChannel(news, news.channelsList[0])
        waitUntil(30_000, "the position on the server") {
            AppHost.serveStartedServices()
            preferences.readText().contains("/episodes/401/0.mp3")
        }
    }

    @Test
    fun favouritesNeedALoginThenToggleWithUndoListAndSync() {
        StubServer.ensureRunning()
        // Writes favourites ["202"] to the server before launch. Reading the response completes
        // the request.
        preferences.openConnection().apply {
            doOutput = true
            getOutputStream().use { it.write("favorites=[\"202\"]".toByteArray()) }
            getInputStream().readBytes()
        }
        val main = AppHost.launch()
        var player = player(main)
        player.onOptionsItemSelected(RoboMenuItem(R.id.btnFavorite))
        // Before sign-in, the favourite button only shows goToLoginMessage.
        assertEquals(main.getString(R.string.goToLoginMessage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        player.finish()

        signIn(settings(main))
        // Signing in merges the server's 202 into the local favourites.
        waitUntil(what = "the merged remote favourite") { manager.sharedManager.favorites.contains("202") }

        player = player(main)
        player.onOptionsItemSelected(RoboMenuItem(R.id.btnFavorite))
        // The toggle marks 101 and offers undo labelled cancel. Undo clears it, and the second
        // toggle syncs both 101 and 202 to the server.
        assertTrue(manager.sharedManager.isFavorite(101))
        waitUntil(what = "the snackbar") { player.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action) != null }
        val undo = player.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_action)
        assertEquals(main.getString(R.string.cancel), undo.text)
        undo.performClick()
        assertTrue(!manager.sharedManager.isFavorite(101))
        player.onOptionsItemSelected(RoboMenuItem(R.id.btnFavorite))
        waitUntil(what = "the synced favourites") { preferences.readText().let { it.contains("\"101\"") && it.contains("\"202\"") } }

        main.openMenuFragment(R.id.nav_favorite)
        // The favourites tab lists two channels. Row 0 shows 101, and clicking row 1 selects 202.
        waitUntil(what = "the favourites tab") { main.findViewById<RecyclerView>(R.id.favoritesList)?.adapter?.itemCount == 2 }
        val list = main.findViewById<RecyclerView>(R.id.favoritesList)
        waitUntil(what = "the favourite rows") { list.childCount == 2 }
        assertEquals("101", list.getChildAt(0).findViewById<TextView>(R.id.txtChannel).text)
        list.getChildAt(1).performClick()
        assertEquals(202, manager.selectedChannel!!.lcn)
    }
}
