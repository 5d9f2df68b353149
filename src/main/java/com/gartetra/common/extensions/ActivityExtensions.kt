/*
 * Hides the soft keyboard of an activity, using the focused view's window token or, when nothing
 * has focus, the token of a new unattached view.
 */
package com.gartetra.common.extensions

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

fun hideKeyboard(activity: Activity) {
    val view = activity.currentFocus ?: View(activity)
    val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}
