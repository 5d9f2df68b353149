/*
 * Builds one mood entry from the view_mood layout, fills its icon and label, appends it to the
 * parent and wires a click that animates the entry and then reports the mood. Each call adds
 * another child to the parent.
 */
package gartetra.unitedmusic.ui.widget

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import gartetra.unitedmusic.R
import gartetra.unitedmusic.ext.getIconResource
import gartetra.unitedmusic.ext.inflate
import gartetra.unitedmusic.ext.onClickAnimation
import gartetra.unitedmusic.model.mood.Mood

object ViewMood {

    fun init(parent: ViewGroup, mood: Mood, onMoodClick: (mood: Mood) -> Unit) {

        val view = parent.inflate(R.layout.view_mood, false)

        val icon = mood.getIconResource(parent.context)

        // When getIconResource gives null the image keeps whatever the layout sets.
        icon?.let {
            view.findViewById<ImageView>(R.id.imgMood).setImageResource(it)
        }


        view.findViewById<TextView>(R.id.txtMoodDescription).text = mood.name

        parent.addView(view)

        view.setOnClickListener {
            it.onClickAnimation()
            onMoodClick(mood)
        }
    }
}
