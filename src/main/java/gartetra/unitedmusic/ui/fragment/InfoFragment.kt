/*
 * Shows one line with the app name, a space and the BuildConfig version name.
 */
package gartetra.unitedmusic.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import gartetra.unitedmusic.BuildConfig
import gartetra.unitedmusic.R

/**
 * The app's name and version.
 */
class InfoFragment : AbsFragment() {

    override fun getLayout() = R.layout.fragment_info

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.txtInfo).text = "${getString(R.string.app_name)} ${BuildConfig.VERSION_NAME}"
    }
}
