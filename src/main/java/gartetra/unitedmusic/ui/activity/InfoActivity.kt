/*
 * Shows Wikipedia information about the artist of a song passed in the launch intent. getIntent
 * serializes the CurrentSong to JSON under ARTIST_KEY and onCreate parses it back, so the activity
 * must be started with that intent. onCreate shows the artist name and a progress bar, then asks
 * WikipediaController for the artist's page. In the callback it hides the progress and hands the
 * response to mapWikiResponse, which fills in the title, text and images from the first page.
 */
package gartetra.unitedmusic.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.gson.Gson

import gartetra.unitedmusic.R
import gartetra.unitedmusic.glide.transformation.BlurTransformation
import gartetra.unitedmusic.model.CurrentSong
import gartetra.unitedmusic.utils.GlideRequestFailed
import gartetra.unitedmusic.wikipedia.WikipediaController
import gartetra.unitedmusic.wikipedia.model.WikipediaResponse

class InfoActivity : AbsModalActivity() {

    companion object {
        const val ARTIST_KEY = "artist_key"
        fun getIntent(context: Context, song: CurrentSong): Intent = Intent(context, InfoActivity::class.java).apply {
            putExtra(ARTIST_KEY, Gson().toJson(song))
        }
    }

    lateinit var song: CurrentSong

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_info)
        song = Gson().fromJson(
            intent.getStringExtra(ARTIST_KEY),
            CurrentSong::class.java
        )
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setTitle(getString(R.string.wiki))

        // The progress bar is hidden only inside the lookup callback; when song.artist is null, no
        // lookup is made and the bar stays visible.
        findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        // This is a placeholder until a page arrives; mapWikiResponse overwrites it with the page
        // title.
        findViewById<TextView>(R.id.txtAuthor).text = song.artist
        song.artist?.let {
            WikipediaController(this).getWikiPageInfo(it) { wikiInfo ->
                findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                mapWikiResponse(wikiInfo)
            }
        }

    }

    private fun mapWikiResponse(wikiInfo: WikipediaResponse?) {
        // When the response, its query or its pages are null, nothing is changed. An empty pages
        // list shows the missing-info text instead, and the artist name stays as the title.
        wikiInfo?.query?.pages?.let { pages ->
            if (pages.isNotEmpty()) {
                // Only the first page is used, even if the query returned several.
                val page = pages.first()
                findViewById<TextView>(R.id.txtAuthor).text = page.title
                findViewById<TextView>(R.id.txtDescription).text = page.extract

                // The page thumbnail feeds both image views: a blurred copy becomes the backdrop
                // and a center-cropped, rounded copy becomes the icon. The icon is made visible
                // before loading, and the callback given to GlideRequestFailed hides it again.
                page.thumbnail?.source?.let { thumbnailSource ->
                    Glide.with(this@InfoActivity)
                        .load(thumbnailSource)
                        .transform(BlurTransformation(this))
                        .addListener(GlideRequestFailed {  })
                        .into(findViewById<ImageView>(R.id.imgCover))

                    findViewById<ImageView>(R.id.imgIcon).visibility = View.VISIBLE
                    Glide.with(this@InfoActivity)
                        .load(thumbnailSource)
                        .transform(CenterCrop(), RoundedCorners(resources.getDimensionPixelSize(R.dimen.image_corner_radius)))
                        .addListener(GlideRequestFailed { findViewById<ImageView>(R.id.imgIcon).visibility = View.GONE })
                        .into(findViewById<ImageView>(R.id.imgIcon))
                } ?: run {
                    song.artwork?.let { artwork ->
                        Glide.with(this@InfoActivity)
                            .load(artwork)
                            .transform(BlurTransformation(this))
                            .addListener(GlideRequestFailed {  })
                            .into(findViewById<ImageView>(R.id.imgCover))

                        findViewById<ImageView>(R.id.imgIcon).visibility = View.VISIBLE
                        Glide.with(this@InfoActivity)
                            .load(artwork)
                            .transform(CenterCrop(), RoundedCorners(resources.getDimensionPixelSize(R.dimen.image_corner_radius)))
                            .addListener(GlideRequestFailed { findViewById<ImageView>(R.id.imgIcon).visibility = View.GONE })
                            .into(findViewById<ImageView>(R.id.imgIcon))
                    }
                }
            } else {
                findViewById<TextView>(R.id.txtDescription).text = getString(R.string.missing_artist_info)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_settings, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Both the home arrow and the close item finish the activity, and the event is still
        // passed to super.
        if (item.itemId == android.R.id.home || item.itemId == R.id.btnClose) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
