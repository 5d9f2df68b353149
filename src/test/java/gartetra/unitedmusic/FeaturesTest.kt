/*
 * Drives three user features through the launched app. The keypad opens KeyboardActivity and tunes
 * by number or alias. Search goes from an artist to their channels, remembers the term and lists
 * the moods of the moment. Settings save their switches and open the policy links. Each activity
 * started by another is rebuilt by Robolectric from the intent the first one started, so the tests
 * also check that the expected screen was launched.
 */
package gartetra.unitedmusic

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.application.manager.SharedManager
import gartetra.unitedmusic.ui.activity.KeyboardActivity
import gartetra.unitedmusic.ui.activity.MainActivity
import gartetra.unitedmusic.ui.activity.SettingsActivity
import gartetra.unitedmusic.ui.fragment.SearchFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeaturesTest : AppTest() {

    private val manager get() = UnitedApp.instance.manager!!

    /**
     * Clicking channelSelector starts KeyboardActivity for a result, and the keypad is built from
     * that intent.
     */
    private fun keypad(main: MainActivity): KeyboardActivity {
        main.findViewById<View>(R.id.channelSelector).performClick()
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(KeyboardActivity::class.java, intent).setup().get()
    }

    private fun type(keyboard: KeyboardActivity, digits: String) {
        val grid = keyboard.findViewById<GridLayout>(R.id.gridKeyboard)
        // Each digit clicks the first grid button with the same text; a digit with no button
        // throws NoSuchElementException.
        digits.forEach { digit -> (0 until grid.childCount).map { grid.getChildAt(it) as Button }.first { it.text == "$digit" }.performClick() }
    }

    @Test
    fun theKeypadTunesANumberOrAnAliasAndRefusesAnUnknownOne() {
        val main = AppHost.launch()
        var keyboard = keypad(main)
        type(keyboard, "201")
        keyboard.findViewById<View>(R.id.btnConfirm).performClick()
        // 201 followed by confirm makes it the manager's selected channel.
        assertEquals(201, manager.selectedChannel!!.lcn)

        keyboard = keypad(main)
        // Without confirm, typing 99 only changes the keypad: it shows the channel name "Giornale
        // Radio", and "11" resolves to LCN 101 on the keypad only.
        type(keyboard, "99")
        assertEquals("Giornale Radio", keyboard.findViewById<TextView>(R.id.txtChannel).text)
        keyboard = keypad(main)
        type(keyboard, "11")
        assertEquals(101, keyboard.selectedChannel!!.lcn)

        keyboard = keypad(main)
        // An unknown number selects nothing, hides confirm and shows the title.
        type(keyboard, "555")
        assertEquals(null, keyboard.selectedChannel)
        assertEquals(View.GONE, keyboard.findViewById<View>(R.id.btnConfirm).visibility)
        assertEquals(View.VISIBLE, keyboard.findViewById<View>(R.id.txtTitle).visibility)
        // After 2.5 seconds of idling, the typed digits have been cleared.
        idleFor(2_500)
        assertEquals("", keyboard.findViewById<TextView>(R.id.txtKeyBoardText).text.toString())
    }

    @Test
    fun searchFindsArtistsTheirChannelsTheLastTermsAndTheMoodsOfNow() {
        val main = AppHost.launch()
        main.openMenuFragment(R.id.nav_search)
        waitUntil(what = "the search screen") { main.getCurrentFragment() is SearchFragment && main.findViewById<View>(R.id.editSearch) != null }
        main.findViewById<EditText>(R.id.editSearch).setText("anna")
        val results = main.findViewById<RecyclerView>(R.id.recyclerView)
        // Searching "anna" must give exactly one artist row, both in the adapter and on screen.
        waitUntil(what = "the artists") { results.adapter!!.itemCount == 1 && results.childCount == 1 }
        results.getChildAt(0).performClick()
        val adapter = results.adapter as gartetra.unitedmusic.ui.adapter.ChannelSearchAdapter
        // After the artist is clicked, the same adapter switches to five rows: a separator with
        // the artist's channel, then a separator with two more channels.
        waitUntil(what = "the artist's channels") { adapter.itemCount == 5 }
        fun rows() = adapter.channelList!!.map { (it as? gartetra.unitedmusic.model.Channel)?.name ?: it.javaClass.simpleName }
        assertEquals(listOf("Separator", "Anna Blu", "Separator", "Pop Hits", "Rock Live"), rows())
        // A single-artist channel whose name doesn't match stays, among the others.
        val anna = adapter.channelList!![1] as gartetra.unitedmusic.model.Channel
        // updateItems gets the artist's channel and a renamed copy for the term "Anna Blu", and
        // the copy is listed under its own separator.
        adapter.updateItems(listOf(anna, anna.copy(name = "Lia Rossi")), "Anna Blu")
        assertEquals(listOf("Separator", "Anna Blu", "Separator", "Lia Rossi"), rows())
        // The chosen artist's name is saved as a search term.
        assertTrue(manager.sharedManager.searchTerms.contains("Anna Blu"))

        val moods = main.findViewById<LinearLayout>(R.id.moodsContainer)
        // Exactly two moods are shown for the current time; picking the last channel of the first
        // mood sets a selected channel.
        assertTrue(moods.childCount == 2)
        moods.getChildAt(0).performClick()
        val moodChannels = main.findViewById<RecyclerView>(R.id.moodChannels)
        waitUntil(what = "the mood's channels") { moodChannels.childCount > 0 }
        moodChannels.getChildAt(moodChannels.childCount - 1).performClick()
        assertTrue(manager.selectedChannel != null)
    }

    @Test
    fun settingsStoreTheSwitchesAndOpenThePolicyLinks() {
        val main = AppHost.launch()
        main.findViewById<Toolbar>(R.id.toolbar).let { toolbar ->
            (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is android.widget.ImageButton }.performClick()
        }
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        waitUntil(what = "the settings") { settings.findViewById<View>(R.id.switchAutoplay) != null }
        val autoplay = settings.findViewById<SwitchCompat>(R.id.switchAutoplay)
        // Autoplay starts switched on. After both clicks, a new SharedManager loading from storage
        // reads autoplay and vibration as off, so each click was saved at once.
        assertTrue(autoplay.isChecked)
        autoplay.performClick()
        settings.findViewById<SwitchCompat>(R.id.switchVibrate).performClick()
        val stored = SharedManager().apply { loadSettings(RuntimeEnvironment.getApplication()) }
        assertFalse(stored.isAutoPlayActive)
        assertFalse(stored.isVibrationActive)

        settings.findViewById<View>(R.id.btnCookiePolicy).performClick()
        val opened = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The cookie-policy button opens the local server's policy page with ACTION_VIEW.
        assertEquals("http://127.0.0.1:8765/policies/cookie", opened.dataString)
    }
}
