/*
 * Adds MainActivity helpers: one slides the fragment container up by a margin and shrinks it,
 * waiting until the container has been measured, and another sets up the animated toolbar title.
 */
package gartetra.unitedmusic.ext

import android.widget.TextSwitcher
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import com.gartetra.common.utils.AnimationUtils
import gartetra.unitedmusic.R
import gartetra.unitedmusic.ui.activity.MainActivity
import gartetra.unitedmusic.ui.widget.MeasurableView

fun MainActivity.animateContainer(margin: Double) {
    val fragmentContainer = findViewById<MeasurableView>(R.id.fragmentContainer)
    // A measured height of 0 means the container has not been laid out yet, so shrinking waits for
    // the first draw.
    if (fragmentContainer.measuredHeight == 0) {
        fragmentContainer.setOnDrawCompleted(object: MeasurableView.OnDrawCompleted {
            override fun onDrawCompleted() {
                // The callback unregisters itself so shrink runs only once, not on every later
                // draw.
                fragmentContainer.setOnDrawCompleted(null)
                shrink(margin)
            }
        })
    } else shrink(margin)
}

private fun MainActivity.shrink(margin: Double) {
    val fragmentContainer = findViewById<MeasurableView>(R.id.fragmentContainer)
    // The container moves up by margin over 250 ms, while AnimationUtils.shrink receives the same
    // margin negated and truncated to an Int.
    fragmentContainer.animate().setStartDelay(0).setDuration(250).translationYBy(-margin.toFloat()).start()
    AnimationUtils.shrink(fragmentContainer, -margin.toInt())
}

fun MainActivity.initTitle() {
    val toolbarTitle = findViewById<TextSwitcher>(R.id.toolbarTitle)
    toolbarTitle.inAnimation = AnimationUtils.loadAnimation(toolbarTitle.context, R.anim.title_move_in)
    toolbarTitle.outAnimation = AnimationUtils.loadAnimation(toolbarTitle.context, R.anim.title_move_out)
    // TextSwitcher calls this factory for its two child views, so both take the TitleToolbar
    // style.
    toolbarTitle.setFactory {
        TextView(ContextThemeWrapper(this, R.style.TitleToolbar), null, 0)
    }
}
