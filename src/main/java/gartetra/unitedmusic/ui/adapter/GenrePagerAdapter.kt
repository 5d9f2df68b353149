/*
 * Builds one wallpaper page per genre for a ViewPager and keeps the attached pages in a map keyed
 * by position. animateItem uses that map, so it can only reach pages that instantiateItem created
 * and destroyItem has not yet removed.
 */
package gartetra.unitedmusic.ui.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import gartetra.unitedmusic.R
import gartetra.unitedmusic.ext.inflate
import gartetra.unitedmusic.model.Genre

class GenrePagerAdapter : PagerAdapter() {

    var genres: List<Genre> = emptyList()

    private val items = hashMapOf<Int, View>()

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun getCount(): Int {
        return genres.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        (obj as View).also {
            items.remove(position)
            container.removeView(it)
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = container.inflate(R.layout.view_genre_background, false).also {
            val item = genres[position]
            val wallpaper = item.getWallPaper(container.context)
            // A null wallpaper or -1 means there is none to load.
            if (wallpaper != null && wallpaper != -1) {
                Glide.with(it).load(wallpaper).transition(DrawableTransitionOptions.withCrossFade()).into(it.findViewById<ImageView>(R.id.imgWallpaper))
            }
            // Only page 0 starts fully opaque, the state that animateItem(0) would reach.
            if (position != 0) {
                it.alpha = 0.3f
            }
            container.addView(it)
            items[position] = it
        }
        return view
    }


    /**
     * Every live page fades to 0.3 over 250 ms. The chosen page then waits 500 ms and rises to 1.0
     * over 250 ms, ending 750 ms after the call. A position with no live page only gets the
     * dimming.
     */
    fun animateItem(position: Int) {

        items.forEach {
            it.value.animate().alpha(0.3f).setStartDelay(0).setDuration(250).start()
        }

        items[position]?.apply {

            clearAnimation()
            animate().setStartDelay(500).alpha(1.0f).setDuration(250).start()
        }
    }

}
