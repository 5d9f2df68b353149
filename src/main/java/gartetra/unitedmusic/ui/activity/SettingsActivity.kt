/*
 * This is the settings screen, hosted as a modal fragment activity whose first fragment is
 * SettingsFragment. onCreate installs the layout and toolbar and clears the default action bar
 * title, so titles appear only in the custom toolbarTitle view through setTitle. Each time the
 * screen becomes visible, onStart records a tracking event.
 */
package gartetra.unitedmusic.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import gartetra.unitedmusic.R
import gartetra.unitedmusic.ui.fragment.AbsFragment
import gartetra.unitedmusic.ui.fragment.SettingsFragment
import gartetra.unitedmusic.utils.WebtrekkUtils

class SettingsActivity : AbsModalFragmentActivity() {

    companion object {
        const val REQUEST_CODE = 1031

        fun getIntent(context: Context): Intent =
            Intent(context, SettingsActivity::class.java).apply {
                // These flags bring an existing instance forward and reuse it instead of stacking
                // a duplicate settings screen.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
    }

    override fun getStartingFragment(): AbsFragment = SettingsFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = null
    }

    /**
     * A null title makes the view invisible while it keeps its space, so the toolbar layout does
     * not shift.
     */
    override fun setTitle(title: CharSequence?) {
        title?.let {
            findViewById<TextView>(R.id.toolbarTitle).visibility = View.VISIBLE
        } ?: kotlin.run {
            findViewById<TextView>(R.id.toolbarTitle).visibility = View.INVISIBLE
        }
        findViewById<TextView>(R.id.toolbarTitle)?.text = title
    }

    override fun onStart() {
        super.onStart()
        WebtrekkUtils.trackScreenEvent(WebtrekkUtils.TrackingPage.SETTINGS)
    }

}
