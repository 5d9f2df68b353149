/*
 * Returns the fragment's host activity cast to MainActivity, failing otherwise.
 */
package gartetra.unitedmusic.ext

import androidx.fragment.app.Fragment
import gartetra.unitedmusic.ui.activity.MainActivity

fun Fragment.getMain(): MainActivity {
    return activity as MainActivity
}
