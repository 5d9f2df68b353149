/*
 * Builds fragments from a supplied factory and gives each new instance an empty argument Bundle.
 */
package gartetra.unitedmusic.ext

import android.os.Bundle

import gartetra.unitedmusic.ui.fragment.AbsFragment

open class TabFragmentCreator(val factory: () -> AbsFragment) {

    fun newInstance(): AbsFragment {
        val instance = factory.invoke()
        instance.arguments = Bundle()
        return instance
    }
}
