/*
 * Shows a confirmation dialog that opens the login kit on one of three screens, chosen from the
 * last known user event. Each screen's result goes through a single completion handler. That
 * handler saves the shared manager's preferences only when the screen was dismissed without
 * cancelling.
 */
package gartetra.unitedmusic.utils

import android.app.Activity
import android.app.AlertDialog
import it.mediaset.lab.login.kit.DismissEvent
import it.mediaset.lab.login.kit.RTILabLoginKit
import it.mediaset.lab.sdk.UserEvent
import gartetra.unitedmusic.R
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.ext.getSharedManager

class RTIRegistrationUtils {
    companion object {
        /**
         * The negative button has an empty handler, so choosing it only closes the dialog and
         * nothing else happens.
         */
        fun showLoginRequestDialog(activity: Activity, lastUser: UserEvent?) {
            AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.goToLoginMessage)
                .setPositiveButton(R.string.goToLogin) { _, _ ->
                    goToLogin(lastUser)
                }
                .setNegativeButton(R.string.later) { _, _ -> }
                .show()
        }

        fun goToLogin(lastUser: UserEvent?) {
            // The throwable is ignored. When the kit reports an error with a null event, nothing
            // is saved and no error is surfaced.
            val completion = { event: DismissEvent?, throwable: Throwable? ->
                event?.let {
                    if (!event.cancelled()) {
                        getSharedManager()?.savePreferences(UnitedApp.instance)
                    }
                }
            }
            // The comparison with false sends only an explicitly unverified profile to
            // verification. For a null lastUser, or a user with a null profile, the result is
            // null, so the code falls through to the state check.
            if (lastUser?.profile()?.isVerified == false) {
                RTILabLoginKit.getInstance().showVerify().subscribe { e: DismissEvent?, t: Throwable? ->
                    completion(e, t)
                }
            } else {
                // A null lastUser makes state() null, so it opens the login screen. A logged-in
                // user whose verification is true or unknown gets the profile screen instead.
                if (lastUser?.state() == UserEvent.State.LOGGED_IN) {
                    RTILabLoginKit.getInstance().showProfile().subscribe { e: DismissEvent?, t: Throwable? ->
                        completion(e, t)
                    }
                } else {
                    RTILabLoginKit.getInstance().showLogin().subscribe { e: DismissEvent?, t: Throwable? ->
                        completion(e, t)
                    }
                }
            }
        }
    }
}
