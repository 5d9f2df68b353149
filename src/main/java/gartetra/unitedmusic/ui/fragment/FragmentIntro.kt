/*
 * Intro screen that starts the logo animation. When the animation ends, it marks the splash done
 * and replaces itself with the radio screen, which is asked to fade in.
 */
package gartetra.unitedmusic.ui.fragment

import android.os.Bundle
import android.view.View
import gartetra.unitedmusic.R
import gartetra.unitedmusic.ext.animationEnd
import gartetra.unitedmusic.ext.getMain
import gartetra.unitedmusic.ui.widget.AnimatedLogo

/**
 * The intro: the animated logo, then the radio screen.
 */
class FragmentIntro : AbsFragment() {

    override fun getLayout() = R.layout.fragment_intro

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<AnimatedLogo>(R.id.animatedLogo).apply {
            // The end handler is set before startAnimation, so it is in place before the animation
            // can finish.
            onAnimationEnd = {
                animationEnd()
                getMain().splashCompleted()
                getMain().replaceFragment(RadioFragment.newInstance(true))
            }
            startAnimation()
        }
    }
}
