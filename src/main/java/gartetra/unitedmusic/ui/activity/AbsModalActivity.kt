/*
 * Slides the activity in from the bottom when it opens and out to the bottom when it finishes, by
 * overriding the pending transition in onCreate and finish.
 */
package gartetra.unitedmusic.ui.activity

import android.os.Bundle

import gartetra.unitedmusic.R

/**
 * Used as modal activity (opens from bottom)
 */
abstract class AbsModalActivity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.player_move_in_bottom, R.anim.player_move_in_bottom)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.player_move_out_bottom, R.anim.player_move_out_bottom)
    }
}
