/*
 * Fragment that only gives AbsFragment its layout.
 */
package gartetra.unitedmusic.ui.fragment

import gartetra.unitedmusic.R

class TestFragment: AbsFragment() {
    override fun getLayout() = R.layout.fragment_test
}
