/*
 * Extension functions on PlayerActivity run a timed banner that suggests a related channel.
 * startRelatedTask hides the banner and calls startWithDelay. That function starts a main-thread
 * coroutine in jobRelated only if the selected channel has related channels and its genre was not
 * shown within the throttle interval. The coroutine waits, calls showRelated, waits again and
 * calls hideRelated, and stopRelatedTask cancels it. Tapping the banner button returns the chosen
 * channel to the calling activity as its result.
 */
package gartetra.unitedmusic.ui.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import gartetra.unitedmusic.R
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.ext.genre as connectedGenre
import gartetra.unitedmusic.ext.getManager
import gartetra.unitedmusic.ext.moveInBottom
import gartetra.unitedmusic.ext.moveOutBottom
import gartetra.unitedmusic.ext.getSharedManager
import gartetra.unitedmusic.utils.WebtrekkUtils

fun PlayerActivity.showRelated() {
    // A random related lcn is picked on each call. A missing manager, channel or list returns
    // without showing anything, and startWithDelay rules out an empty list before scheduling.
    val relatedLcn = getManager()?.selectedChannel?.relatedChannels?.random() ?: return
    val channel =
        getManager()?.channels?.firstOrNull { it.lcn == relatedLcn } ?: return
    val genre = channel.connectedGenre
    val bkgImage =
        genre?.getWallPaper(this@showRelated)

    this@showRelated.findViewById<TextView>(R.id.txtRelatedChannel).text =
        getString(R.string.ascolta_anche, channel.name)
    this@showRelated.findViewById<TextView>(R.id.txtRelatedGenre).text = channel.genre
    this@showRelated.findViewById<TextView>(R.id.txtRelatedChannel).isSelected = true
    this@showRelated.findViewById<TextView>(R.id.txtRelatedGenre).isSelected = true

    // Without a genre or wallpaper, the image is removed from the layout rather than left empty.
    if (bkgImage != null) {
        this@showRelated.findViewById<ImageView>(R.id.imgRelated).visibility = View.VISIBLE
        Glide
            .with(this@showRelated.findViewById<ImageView>(R.id.imgRelated))
            .load(bkgImage)
            .into(this@showRelated.findViewById<ImageView>(R.id.imgRelated))
    } else {
        this@showRelated.findViewById<ImageView>(R.id.imgRelated).visibility = View.GONE
    }

    findViewById<ConstraintLayout>(R.id.containerRelated)?.setVisibility(View.VISIBLE)

    findViewById<ConstraintLayout>(R.id.containerRelated)?.moveInBottom(500L)

    // The referrer is set before finishing, so later tracking credits the channel switch to this
    // banner.
    findViewById<Button>(R.id.btnOpenRelated)?.setOnClickListener {

        val intent = Intent()
        intent.putExtra(PlayerActivity.SELECTED_CHANNEL, channel)
        UnitedApp.instance.lastReferrer = WebtrekkUtils.Referrer.related
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}

fun PlayerActivity.hideRelated() {
    findViewById<ConstraintLayout>(R.id.containerRelated)?.moveOutBottom(500L)
    // The 500 ms delay matches the slide-out duration, so the view is hidden only after the
    // animation ends.
    findViewById<ConstraintLayout>(R.id.containerRelated)?.let { it.postDelayed({ it.visibility = View.GONE }, 500L) }
}

/**
 * imposta una coroutine che mostra il banner dei canali correlati dopo 10 secondi
 * e lo nasconde dopo ulteriori 6 secondi
 */
fun PlayerActivity.startRelatedTask() {
    findViewById<ConstraintLayout>(R.id.containerRelated)?.setVisibility(View.GONE)

    this@startRelatedTask.startWithDelay()
}

fun PlayerActivity.startWithDelay(iteration: Int = 0, delay: Long = TimerRelated.DELAY_FIRST_TIME) {
    try {
        val related = getManager()?.selectedChannel?.relatedChannels
        if (related?.isNotEmpty() == true) {
            /*
            controllo che non sia stato già mostrato il cookies per questo genere
             */
            val shouldShow =
                getSharedManager()?.lastCookiesShown?.let {
                    // Example: a banner last shown 30 minutes ago gives diff 1800000, which is
                    // below 7200000, so no banner appears. A genre with no entry, or no stored map
                    // at all, shows it.
                    val genre = getManager()?.selectedGenre
                    val lastTime = it[genre?.name]
                    if (lastTime != null) {
                        val diff = Date().time - lastTime.getDate().time
                        diff > TimerRelated.NO_COOKIE_FOR_GENRE_INTERVAL
                    } else {
                        true
                    }
                } ?: true
            if (shouldShow) {
                // The time is stored before the coroutine runs, so the genre counts as shown even
                // if the job is cancelled before the banner appears.
                getSharedManager()?.setLastCookieShown(applicationContext, getManager()?.selectedGenre)

                jobRelated = GlobalScope.launch(Dispatchers.Main) {
                    delay(delay)
                    if (jobRelated != null && jobRelated?.isCancelled == false)
                    {
                        showRelated()
                    }
                    delay(TimerRelated.DELAY_VISIBLE_RELATED)
                    if (jobRelated != null && jobRelated?.isCancelled == false)
                    {
                        hideRelated()
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Any failure is printed and swallowed, which leaves no banner scheduled.
        e.printStackTrace()
    }
}

/**
 * il job viene cancellato
 */
fun PlayerActivity.stopRelatedTask() {
    // Cancelling makes a pending delay throw, so neither remaining step of the coroutine runs.
    jobRelated?.cancel()
}
