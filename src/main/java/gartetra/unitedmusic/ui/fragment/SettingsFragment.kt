/*
 * Builds the settings screen. It watches the SDK's user stream to show or hide the logout area,
 * loads the two switches from the shared manager and saves their changes, and wires the buttons to
 * navigation, login, logout and external policy pages. The user subscription is created in
 * onViewCreated and disposed in onDestroyView. The policy buttons send a tracking event before
 * opening the browser.
 */
package gartetra.unitedmusic.ui.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

import androidx.appcompat.widget.SwitchCompat

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import it.mediaset.lab.login.kit.RTILabLoginKit
import it.mediaset.lab.sdk.RTILabSDK
import it.mediaset.lab.sdk.UserEvent

import gartetra.unitedmusic.ConfigKey
import gartetra.unitedmusic.R
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.ext.getSharedManager
import gartetra.unitedmusic.ui.activity.AbsActivity
import gartetra.unitedmusic.ui.activity.BaseActivity
import gartetra.unitedmusic.utils.WebtrekkUtils

class SettingsFragment: AbsFragment() {
    override fun getLayout() = R.layout.fragment_settings
    /**
     * Kept so onDestroyView can dispose it; otherwise user events would still run against the old,
     * captured view.
     */
    private var userSubscription: Disposable? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        activity?.title = getString(R.string.settings)

        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this, onCreateOptionsMenu below is never called and the close item never
        // appears.
        setHasOptionsMenu(true)
        
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Events are moved to the main thread because the callback changes views. The logout area
        // is shown only for a verified profile in the LOGGED_IN state; any other event, including
        // a null profile, clears lastUser and hides it.
        userSubscription = RTILabSDK.getRTILabContext().user().observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val user = it.profile()
                    if(user != null && user.isVerified && it.state() == UserEvent.State.LOGGED_IN) {
                        UnitedApp.instance.lastUser = it
                        view.findViewById<LinearLayout>(R.id.containerLogout).visibility = View.VISIBLE
                        // The display name is placed into a string resource that is parsed as
                        // HTML; a missing name becomes an empty string.
                        view.findViewById<Button>(R.id.btnLogout).text = Html.fromHtml(getString(R.string.logout_message, it.profile()?.displayName() ?: ""))
                    }
                    else {
                        UnitedApp.instance.lastUser = null
                        view.findViewById<LinearLayout>(R.id.containerLogout).visibility = View.GONE
                    }
                }, { Log.d("ERROR", it.message ?: "null") })

        // Switch states are set before the listeners are attached, so restoring them does not
        // write them back. If there is no manager, the switches keep their layout defaults.
        getSharedManager()?.let {
            requireView().findViewById<SwitchCompat>(R.id.switchAutoplay).isChecked = it.isAutoPlayActive
            requireView().findViewById<SwitchCompat>(R.id.switchVibrate).isChecked = it.isVibrationActive
        }

        requireView().findViewById<SwitchCompat>(R.id.switchAutoplay).setOnCheckedChangeListener { _, isChecked -> getSharedManager()?.setAutoPlayActive(context, isChecked) }
        requireView().findViewById<SwitchCompat>(R.id.switchVibrate).setOnCheckedChangeListener { _, isChecked -> getSharedManager()?.setVibrationActive(context, isChecked) }

        requireView().findViewById<Button>(R.id.btnInfo).setOnClickListener { (activity as AbsActivity?)?.replaceFragment(InfoFragment(), true, true) }
        requireView().findViewById<Button>(R.id.btnPrivacyPolicy).setOnClickListener { WebtrekkUtils.trackScreenEvent(WebtrekkUtils.TrackingPage.PRIVACY); openUrl(ConfigKey.PrivacyPolicyURL) }
        requireView().findViewById<Button>(R.id.btnAudiwebPrivacyPolicy).setOnClickListener { WebtrekkUtils.trackScreenEvent(WebtrekkUtils.TrackingPage.NIELSEN); openUrl(ConfigKey.AudiwebPrivacyURL) }
        requireView().findViewById<Button>(R.id.btnCookiePolicy).setOnClickListener { WebtrekkUtils.trackScreenEvent(WebtrekkUtils.TrackingPage.COOKIE); openUrl(ConfigKey.CookiePolicyURL) }
        // This handler does not change the screen; hiding the logout area is left to the user
        // subscription.
        requireView().findViewById<Button>(R.id.btnLogout).setOnClickListener { RTILabLoginKit.getInstance().logout().subscribe({}, { Log.d("ERROR", it.message ?: "null") }) }
        requireView().findViewById<Button>(R.id.btnLogin).setOnClickListener { (activity as BaseActivity?)?.goToLogin() }
    }

    private fun openUrl(key: ConfigKey) {

        try {
            // A null value skips opening. Any exception, such as a failed cast or no app to handle
            // the intent, is only printed.
            val url = UnitedApp.instance.getConfigurationValue(key) as String?
            if (url != null) {
                val browserIntent = Intent(Intent.ACTION_VIEW)
                browserIntent.data = Uri.parse(url)
                startActivity(browserIntent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    override fun onDestroyView() {
        userSubscription?.dispose()
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so coming back from the browser tracks the screen again.
        WebtrekkUtils.trackScreenEvent(WebtrekkUtils.TrackingPage.SETTINGS)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        
        inflater.inflate(R.menu.menu_settings, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        
        if (item.itemId == R.id.btnClose) {
            // Close finishes the whole host activity, not just this fragment.
            activity?.finish()
        }
        
        return super.onOptionsItemSelected(item)
    }
}
