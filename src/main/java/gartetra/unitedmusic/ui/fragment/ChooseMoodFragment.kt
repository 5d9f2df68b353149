/*
 * Fragment that receives a MoodWindow as a Parcelable argument, shows its text and one ViewMood
 * per mood, and fills a channel list when a mood is tapped. The list is taken from the application
 * manager's channels at tap time, so it reflects whatever the manager holds then.
 */
package gartetra.unitedmusic.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import gartetra.unitedmusic.R
import gartetra.unitedmusic.ext.getManager
import gartetra.unitedmusic.model.Channel
import gartetra.unitedmusic.model.mood.MoodWindow
import gartetra.unitedmusic.ui.adapter.ChannelSearchAdapter
import gartetra.unitedmusic.ui.widget.ViewMood

/**
 * The moods of a time window; a mood lists its channels, and picking one goes to the parent
 * fragment's CallBackMood.
 */
class ChooseMoodFragment : AbsFragment() {

    interface CallBackMood {
        fun onChannelSelected(channel: Channel)
    }

    override fun getLayout() = R.layout.fragment_choose_mood

    /**
     * The parent fragment is looked up at tap time; if it is not a CallBackMood, the pick is
     * dropped.
     */
    private val adapter = ChannelSearchAdapter({ channel -> (parentFragment as? CallBackMood)?.onChannelSelected(channel) })

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without the argument the view stays unfilled; newInstance always sets it.
        val moodWindow = requireArguments().getParcelable<MoodWindow>(ARG_MOOD_WINDOW) ?: return
        view.findViewById<TextView>(R.id.txtMoodWindow).text = moodWindow.text
        view.findViewById<RecyclerView>(R.id.moodChannels).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@ChooseMoodFragment.adapter
        }
        val moods = view.findViewById<LinearLayout>(R.id.moodsContainer)
        moodWindow.moods.forEach { mood ->
            ViewMood.init(moods, mood) {
                // Keeps the channels whose lcn the mood lists, then drops repeats by lcn so an lcn
                // held by several entries shows once. With no manager, null is passed to the
                // adapter.
                adapter.updateItems(getManager()?.channels?.filter { channel -> mood.channels.contains(channel.lcn) }?.distinctBy { it.lcn })
            }
        }
    }

    companion object {
        private const val ARG_MOOD_WINDOW = "ARG_MOOD_WINDOW"

        /**
         * The window travels in the arguments Bundle, so it is still there when the fragment is
         * recreated.
         */
        fun newInstance(moodWindow: MoodWindow) = ChooseMoodFragment().apply {
            arguments = Bundle().apply { putParcelable(ARG_MOOD_WINDOW, moodWindow) }
        }
    }
}
