/*
 * Base activity that hosts one fragment at a time in R.id.fragmentContainer and passes back
 * presses to it. onCreate inflates getLayout() and shows getStartingFragment() only if no fragment
 * is found under the default TAG, so a recreated activity keeps the fragment its FragmentManager
 * restored. onBackPressed looks only under TAG, so a fragment placed under another tag never
 * receives back presses.
 */
package gartetra.unitedmusic.ui.activity

import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentTransaction

import gartetra.unitedmusic.R
import gartetra.unitedmusic.ui.fragment.AbsFragment

abstract class AbsActivity : BaseActivity() {

    abstract fun getStartingFragment(): AbsFragment?
    open fun getLayout() : Int = R.layout.activity_main


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayout())
        if (getCurrentFragment() == null) {
            val fragment = getStartingFragment()
            fragment?.let {
                replaceFragment(it)
            }
        }
    }

    /**
     * The cast throws if the fragment under that tag is not an AbsFragment.
     */
    fun getCurrentFragment(tag: String = TAG): AbsFragment? {
        return supportFragmentManager.findFragmentByTag(tag) as AbsFragment?
    }

    open fun replaceFragment(fragment: AbsFragment, backStack: Boolean = false, animate: Boolean = false, tag: String = TAG): Boolean {
        // commitAllowingStateLoss still commits after onSaveInstanceState, but then the change can
        // be lost on restore; the method always returns true.
        getTransaction(fragment, backStack, animate, tag).commitAllowingStateLoss()
        return true
    }

     open fun getTransaction(fragment: AbsFragment, backStack: Boolean = false, animate: Boolean = false, tag: String = TAG): FragmentTransaction {
        val transaction = supportFragmentManager.beginTransaction()
        if (animate) { transaction.setCustomAnimations(R.anim.fragment_transition_in_right, R.anim.fragment_transition_out_left, R.anim.fragment_transition_in_left, R.anim.fragment_transition_out_right) }
        // The back stack entry is always named TAG, not the tag argument, unlike in addFragment.
        if (backStack) { transaction.addToBackStack(TAG) }
        transaction.replace(R.id.fragmentContainer, fragment, tag)
        return transaction
    }


    fun sharedFragment(fragment: AbsFragment, tag: String = TAG, vararg sharedElements: View) {
        val transaction = supportFragmentManager.beginTransaction()
        for (sharedElement in sharedElements) {
            transaction.addSharedElement(sharedElement, sharedElement.transitionName)
        }
        transaction.replace(R.id.fragmentContainer, fragment, tag)
        // Commits synchronously, so the new fragment is already in place when this returns.
        transaction.commitNowAllowingStateLoss()
    }

    fun addFragment(fragment: AbsFragment, backStack: Boolean = true, tag: String = TAG) {
        val transaction = supportFragmentManager.beginTransaction()
        if (backStack) {
            transaction.setCustomAnimations(R.anim.fragment_transition_in_right, R.anim.fragment_transition_out_left, R.anim.fragment_transition_in_left, R.anim.fragment_transition_out_right)
            transaction.addToBackStack(tag)
        }
        transaction.add(R.id.fragmentContainer, fragment, tag)
        transaction.commitAllowingStateLoss()
    }

    fun canGoBack(): Boolean {
        return supportFragmentManager.backStackEntryCount > 0
    }

    override fun onBackPressed() {
        val fragment = getCurrentFragment()
        // A true result from the fragment means it handled the press; otherwise the default back
        // behaviour runs.
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed()
        }

    }

    companion object {
        const val TAG = "AbsActivity"
    }


}
