/*
 * Sets up the genre title and channel description TextSwitchers with their in and out animations
 * and styled TextView factories. Separately, animationEnd sets the app-wide alreadyAnimated flag
 * on UnitedApp.
 */
package gartetra.unitedmusic.ext

import android.view.animation.AnimationUtils
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import gartetra.unitedmusic.R
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.ui.fragment.RadioFragment

fun RadioFragment.initTextSwitchers() {
    // view!! throws if this is called before the fragment's view exists or after it has been
    // destroyed.
    val txtGenreTitle = view!!.findViewById<TextSwitcher>(R.id.txtGenreTitle)
    val txtChannelDescription = view!!.findViewById<TextSwitcher>(R.id.txtChannelDescription)
    txtGenreTitle.inAnimation = AnimationUtils.loadAnimation(txtGenreTitle.context, R.anim.genre_move_in_text)
    txtGenreTitle.outAnimation = AnimationUtils.loadAnimation(txtGenreTitle.context, R.anim.genre_move_out_text)
    txtChannelDescription.inAnimation = AnimationUtils.loadAnimation(txtChannelDescription.context, R.anim.channel_move_in_text)
    txtChannelDescription.outAnimation = AnimationUtils.loadAnimation(txtChannelDescription.context, R.anim.channel_move_out_text)
    // Each switcher creates its two TextViews from the fragment's context wrapped in its own
    // style, GenreTitle or ChannelDescription.
    txtGenreTitle.setFactory { TextView(ContextThemeWrapper(context, R.style.GenreTitle), null, 0) }
    txtChannelDescription.setFactory { TextView(ContextThemeWrapper(context, R.style.ChannelDescription), null, 0) }
}

fun animationEnd() {
    UnitedApp.instance.alreadyAnimated = true
}
