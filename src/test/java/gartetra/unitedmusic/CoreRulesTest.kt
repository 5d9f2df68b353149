/*
 * Checks core rules one at a time. These cover SongParser's metadata fields and durations,
 * SharedManager's search terms and zero-padded favourites, MoodWindow's time check, the genre
 * fallback in ConfigurationParser when the RTI services can't be reached, and how
 * RtiServicesController normalises favourites sent to the server. The tests share nothing except
 * the app context and the local server, and each builds the objects it checks.
 */
package gartetra.unitedmusic

import gartetra.unitedmusic.application.manager.ConfigurationParser
import gartetra.unitedmusic.application.manager.SharedManager
import gartetra.unitedmusic.ext.containsNow
import gartetra.unitedmusic.model.Channel
import gartetra.unitedmusic.model.mood.MoodWindow
import gartetra.unitedmusic.player.SongParser
import gartetra.unitedmusic.rti.RtiServicesController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest : AppTest() {

    /**
     * Builds a Pop channel with the given LCN, named "Pop <lcn>", with every other field null.
     */
    private fun channel(lcn: Int) = Channel("Pop", lcn, null, "Pop $lcn", null, null, null, null)

    @Test
    fun songParserReadsTheDefaultAndACustomFormat() {
        // In the default format, title comes first, artist second, isRc fifth, the duration in ms
        // sixth and the start time seventh. endTime is startTime plus the duration, so 10:00:00
        // gives 10:03:25.
        val song = SongParser.parseSongWithMetaInfo("Title~Artist~Album~2020~IT123~205000~2020-01-01T10:00:00")
        assertEquals("Title", song.title)
        assertEquals("Artist", song.artist)
        assertEquals("IT123", song.isRc)
        assertEquals(205000L, song.duration)
        assertEquals(song.startTime!!.time + 205000L, song.endTime!!.time)
        assertFalse(song.failedToLoad)

        // With a custom format, each ~ field fills the next placeholder. Only two values are
        // given, so year stays null.
        val custom = SongParser.parseSongWithMetaInfo("Artist~Title", "[artistName]~[trackTitle]~[year]")
        assertEquals("Artist", custom.artist)
        assertEquals("Title", custom.title)
        assertNull(custom.year)
        // A single field with no ~ marks the song as failed to load.
        assertTrue(SongParser.parseSongWithMetaInfo("Title only").failedToLoad)
    }

    @Test
    fun songParserReadsWholeDecimalAndMinuteDurations() {
        // Each form converts differently: "205" stays 205, "12.7" is cut down to 12, and "3:25"
        // becomes (3×60+25)×1000 = 205000 ms. An empty or non-numeric text gives null.
        assertEquals(205L, SongParser.parseDuration("205"))
        assertEquals(12L, SongParser.parseDuration("12.7"))
        assertEquals(205000L, SongParser.parseDuration("3:25"))
        assertNull(SongParser.parseDuration(""))
        assertNull(SongParser.parseDuration("soon"))
    }

    @Test
    fun searchTermsKeepTheNewestAndAtMostFive() {
        val context = RuntimeEnvironment.getApplication()
        val manager = SharedManager()
        // Five terms fill the list. Adding "c" again returns false. Adding "f" returns true while
        // the size stays 5, so one older term is dropped.
        listOf("a", "b", "c", "d", "e").forEach { manager.addSearchTerm(context, it) }
        assertFalse(manager.addSearchTerm(context, "c"))
        assertTrue(manager.addSearchTerm(context, "f"))
        assertEquals(5, manager.searchTerms.size)
        assertTrue(manager.searchTerms.contains("f"))
    }

    @Test
    fun togglingAFavouriteAddsItsPaddedIdAndRemovesEitherForm() {
        val context = RuntimeEnvironment.getApplication()
        val manager = SharedManager()
        // Channel 7 is stored as "007". After the plain "7" is also added, one toggle removes both
        // forms. A null channel returns false.
        assertTrue(manager.toggleFavorite(context, channel(7)))
        assertEquals(setOf("007"), manager.favorites)
        assertTrue(manager.isFavorite(7))
        manager.favorites.add("7")
        manager.toggleFavorite(context, channel(7))
        assertTrue(manager.favorites.isEmpty())
        assertFalse(manager.toggleFavorite(context, null))
    }

    @Test
    fun aMoodWindowHoldsTheMinutesBetweenItsEndsOnly() {
        // The times are built as HH:mm text relative to now. An empty window at the current minute
        // still contains now.
        val format = SimpleDateFormat("HH:mm", Locale.getDefault())
        val now = Calendar.getInstance()
        fun shifted(minutes: Int) = format.format((now.clone() as Calendar).apply { add(Calendar.MINUTE, minutes) }.time)
        assertTrue(MoodWindow(shifted(0), shifted(0), "", emptyList()).containsNow())
        // The hour is limited to 1..22, so the windows shifted by up to 60 minutes, and the
        // 23:59–00:00 window, never hit midnight during the check.
        if (now.get(Calendar.HOUR_OF_DAY) in 1..22) {
            assertTrue(MoodWindow(shifted(-30), shifted(30), "", emptyList()).containsNow())
            assertFalse(MoodWindow(shifted(30), shifted(60), "", emptyList()).containsNow())
            assertFalse(MoodWindow("23:59", "00:00", "", emptyList()).containsNow())
        }
    }

    @Test
    fun unreachableGenresFallBackToTheStoredThenTheConfiguredGenres() {
        val app = gartetra.unitedmusic.application.UnitedApp.instance
        // Waits for the app's own load first, so it cannot run at the same time as the loads
        // below.
        waitUntil(30_000, "the app's own load") { app.manager?.isLoadCompleted == true }
        val configuration = com.gartetra.common.ApplicationConfiguration::class.java.getDeclaredField("configuration").apply { isAccessible = true }
        // ServerSocket(0) takes a free port and use closes it again, so requests to
        // RTIServicesApiUrl on that port are refused. The private configuration map is replaced
        // through reflection.
        val closedPort = java.net.ServerSocket(0).use { it.localPort }
        @Suppress("UNCHECKED_CAST")
        configuration.set(app, (configuration.get(app) as Map<String, Any?>) + ("RTIServicesApiUrl" to "http://127.0.0.1:$closedPort/"))
        // Runs fillConfiguration and waits for its callback to deliver the genres.
        fun load(): List<gartetra.unitedmusic.model.Genre> {
            var loaded: List<gartetra.unitedmusic.model.Genre>? = null
            ConfigurationParser.fillConfiguration(app) { genres, _, _, _ -> loaded = genres }
            waitUntil(what = "the genres") { loaded != null }
            return loaded!!
        }
        // Two stored genres with no configured counterpart keep their own fields.
        app.manager!!.sharedManager.saveLastGenresDict(app, com.google.gson.Gson().fromJson("""{"results": [
            {"id": 7, "name": "Jazz", "color": "112233", "wallpaper": "jazz", "position": 1, "contents": [{"lcn": "101", "title": "Jazz One"}]},
            {"id": 8, "name": "Blues", "color": "445566", "position": 2, "contents": [{"lcn": "102", "title": "Blues One"}]}]}""", gartetra.unitedmusic.rti.model.GenresResponse::class.java))
        val stored = load()
        // The stored genres keep their stored order. Blues has no wallpaper in the stored JSON, so
        // its wallpaper is null.
        assertEquals(listOf("Jazz", "Blues"), stored.map { it.name })
        assertNull(stored[1].wallpaper)
        assertNull(gartetra.unitedmusic.model.Genre.EMPTY_GENRE.name)
        // With nothing stored, the configured genres are used.
        app.getSharedPreferences(app.packageName, 0).edit().clear().commit()
        assertEquals(listOf("Pop", "Rock", "Artisti", "News"), load().map { it.name })
    }

    @Test
    fun savedFavouritesReachTheServerPaddedAndWithoutRepeats() {
        StubServer.ensureRunning()
        // The nanoTime suffix gives each run its own user on the server, so preferences left by
        // earlier runs can't match.
        val user = "rules-${System.nanoTime()}"
        var saved = false
        RtiServicesController(RuntimeEnvironment.getApplication())
            .savePreferences(user, channel(42), null, null, listOf(7, "007", 42, "1234"), null) { saved = true }
        waitUntil(what = "the saved preferences") { saved }
        val stored = URL("http://127.0.0.1:${StubServer.PORT}/rti/users/$user/preferences").readText()
        assertTrue(stored, stored.contains("\"favorites\": [\"007\", \"042\", \"1234\"]"))
        assertTrue(stored, stored.contains("\"channel\": \"042\""))
    }
}
