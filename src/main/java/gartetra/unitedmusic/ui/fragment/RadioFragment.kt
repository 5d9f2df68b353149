/*
 * Radio screen that keeps three views in step: a snapping genre carousel, a pager of genre
 * backgrounds and the channel list of the shown genre. Genres come from the application manager,
 * either at once or through its load callback, and fill binds the adapters and jumps to the
 * selected genre. showGenre is the one path that moves the pager, recolours the keypad button and,
 * when the genre changes, rebuilds the channel list with the selected channel marked. Tapping a
 * new channel selects it; tapping the current one toggles play and pause. Returning from another
 * activity forgets the shown genre, so the list is rebuilt.
 */
package gartetra.unitedmusic.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextSwitcher
import androidx.appcompat.widget.Toolbar
import gartetra.unitedmusic.R
import gartetra.unitedmusic.application.ApplicationManager
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.ext.getMain
import gartetra.unitedmusic.ext.primaryGenre as connectedPrimaryGenre
import gartetra.unitedmusic.ext.getManager
import gartetra.unitedmusic.ext.getRadioManager
import gartetra.unitedmusic.ext.initTextSwitchers
import gartetra.unitedmusic.model.Channel
import gartetra.unitedmusic.model.Genre
import gartetra.unitedmusic.ui.activity.KeyboardActivity
import gartetra.unitedmusic.ui.activity.PlayerActivity
import gartetra.unitedmusic.ui.activity.SettingsActivity
import gartetra.unitedmusic.ui.adapter.ChannelAdapter
import gartetra.unitedmusic.ui.adapter.GenreAdapter
import gartetra.unitedmusic.ui.adapter.GenrePagerAdapter
import gartetra.unitedmusic.ui.widget.ChannelListWidget
import gartetra.unitedmusic.ui.widget.NonSweepablePager
import gartetra.unitedmusic.ui.widget.PulsatingChannelSelector
import gartetra.unitedmusic.ui.widget.carousel.CarouselLayoutManager
import gartetra.unitedmusic.ui.widget.carousel.OnSnapPositionChangeListener
import gartetra.unitedmusic.ui.widget.carousel.SimpleRecyclerCarousel
import gartetra.unitedmusic.ui.widget.carousel.SnapOnScrollListener
import gartetra.unitedmusic.utils.WebtrekkUtils

/**
 * The radio screen: the genre carousel over the genre wallpapers, the shown genre's channels, and
 * the keypad button. Picking a channel selects it, which plays it.
 */
class RadioFragment : AbsFragment() {

    override fun getLayout() = R.layout.fragment_radio

    /**
     * A carousel tap reports the real position, which showGenre uses directly as a genre index.
     */
    private val genreAdapter = GenreAdapter { _, _, realPosition, _ -> showGenre(realPosition) }
    private val pagerAdapter = GenrePagerAdapter()
    /**
     * isNew separates a tap on a different channel from a tap on the one already selected.
     */
    private val channelAdapter = ChannelAdapter { _, _, channel, isNew -> onChannelPicked(channel, isNew) }
    /**
     * The genre whose channels are bound; while it is unchanged, showGenre skips rebuilding the
     * list.
     */
    private var shownGenre: Genre? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTextSwitchers()
        getMain().showNavigationIcon()
        // The settings screen is started from the activity, so its result arrives there under
        // SettingsActivity.REQUEST_CODE.
        requireActivity().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            requireActivity().startActivityForResult(SettingsActivity.getIntent(requireContext()), SettingsActivity.REQUEST_CODE)
        }
        view.findViewById<PulsatingChannelSelector>(R.id.channelSelector).setOnClickListener {
            requireActivity().startActivityForResult(KeyboardActivity.getIntent(requireContext()), KeyboardActivity.REQUEST_CODE)
        }
        view.findViewById<ChannelListWidget>(R.id.channelListWidget).adapter = channelAdapter
        view.findViewById<SimpleRecyclerCarousel>(R.id.genreCarousel).apply {
            // The layout manager's callback is empty; genre changes come through the snap listener
            // below.
            layoutManager = CarouselLayoutManager(context) { _, _ -> }
            // Side padding of half the free width lets the first and last genre snap to the centre.
            addOnLayoutChangeListener { carousel, _, _, _, _, _, _, _, _ ->
                val padding = (carousel.width - resources.getDimensionPixelSize(R.dimen.genre_size)) / 2
                // For example, a 1080 px carousel with a 360 px genre_size gets (1080-360)/2 = 360
                // px on each side. The inequality check stops setPadding from running on every
                // layout pass.
                if (padding > 0 && carousel.paddingLeft != padding) carousel.setPadding(padding, carousel.paddingTop, padding, carousel.paddingBottom)
            }
            onSnapPositionChangeListener = object : OnSnapPositionChangeListener {
                override fun onSnapPositionChange(position: Int, behavior: SnapOnScrollListener.Behavior) {
                    // Acts only when scrolling is idle, so genres passed during a fling are not
                    // shown. A negative position such as NO_POSITION is ignored.
                    if (behavior == SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL_STATE_IDLE && position >= 0) showGenre(position)
                }
            }
        }
        // Without a manager the carousel and list stay empty.
        val manager = getManager() ?: return
        // While loading is still running, fill waits for the load callback, and this assignment
        // replaces any listener already set on the manager.
        if (manager.isLoadCompleted) fill(manager)
        else manager.onManagerLoaded = object : ApplicationManager.OnManagerLoaded {
            override fun onLoadCompleted() {
                fill(manager)
            }
        }
    }

    /**
     * Binds the genres to both adapters and moves to the selected genre. It runs from
     * onViewCreated or later from the load callback, so the view may already be gone.
     */
    private fun fill(manager: ApplicationManager) {
        val genres = manager.genres ?: return
        val view = view ?: return
        // The carousel adapter gets its own mutable copy, while the pager adapter gets the list
        // itself.
        genreAdapter.genres = genres.toMutableList()
        pagerAdapter.genres = genres
        view.findViewById<SimpleRecyclerCarousel>(R.id.genreCarousel).adapter = genreAdapter
        view.findViewById<NonSweepablePager>(R.id.genrePager).adapter = pagerAdapter
        // When created with animate true, as after the intro, the screen fades in over 250 ms.
        if (arguments?.getBoolean(ARG_ANIMATE) == true) {
            view.alpha = 0f
            view.animate().alpha(1f).setDuration(250).start()
        }
        // The adapters are attached before resetPosition, so the carousel can scroll and showGenre
        // can look the genre up.
        resetPosition()
    }

    /**
     * Shows the selected genre and channel again, as after a selection made elsewhere.
     */
    fun resetPosition() {
        val manager = getManager() ?: return
        val genres = manager.genres ?: return
        // Matches the selected genre by name and falls back to 0 when none is selected or none
        // matches. For example, with [Pop, Rock], selected Rock gives 1 and selected Jazz gives 0.
        val position = genres.indexOfFirst { it.name == manager.selectedGenre?.name }.takeIf { it >= 0 } ?: 0
        view?.findViewById<SimpleRecyclerCarousel>(R.id.genreCarousel)?.scrollToSelected(position)
        showGenre(position)
    }

    /**
     * The single path that brings the pager, the keypad button and the channel list in line with
     * the genre at position.
     */
    private fun showGenre(position: Int) {
        // Stops when the adapter has no genre at that position.
        val genre = genreAdapter.getGenre(position) ?: return
        val view = view ?: return
        // The pager, its animation and the keypad background are updated even for the same genre,
        // so they stay in step with the carousel.
        view.findViewById<NonSweepablePager>(R.id.genrePager).forceToPosition(position)
        pagerAdapter.animateItem(position)
        view.findViewById<PulsatingChannelSelector>(R.id.channelSelector).setBackground(genre)
        // Re-snapping to the genre already shown leaves its list and scroll as they are.
        if (genre == shownGenre) return
        shownGenre = genre
        view.findViewById<TextSwitcher>(R.id.txtGenreTitle).setText(genre.name)
        // The old row count is kept so that removing those rows can be announced after the list is
        // swapped.
        val oldCount = channelAdapter.itemCount
        // The old selection is cleared while its row is still shown, the new one set before the
        // new rows are bound.
        channelAdapter.selectedChannel = -1
        channelAdapter.genre = genre
        channelAdapter.channels = genre.channelsList.toMutableList()
        if (oldCount > 0) channelAdapter.notifyItemRangeRemoved(0, oldCount)
        val selected = getManager()?.selectedChannel
        // A channel is marked only if it has the selected lcn and the selection belongs to this
        // genre by name, so the same lcn in another genre stays unmarked. No match gives -1.
        val index = genre.channelsList.indexOfFirst { it.lcn == selected?.lcn && selected.genre == genre.name }
        channelAdapter.selectedChannel = index
        // Removing every old row and inserting every new one animates a full swap rather than
        // per-row changes.
        channelAdapter.notifyItemRangeInserted(0, channelAdapter.itemCount)
        // With no marked channel, the description is cleared.
        view.findViewById<TextSwitcher>(R.id.txtChannelDescription).setText(if (index >= 0) selected?.description else null)
        // Brings the marked channel into view.
        if (index >= 0) view.findViewById<ChannelListWidget>(R.id.channelListWidget).scrollToPosition(index, 500)
    }

    private fun onChannelPicked(channel: Channel, isNew: Boolean) {
        // A different channel is selected under the shown genre and its description shows at once;
        // the current channel toggles playback instead.
        if (isNew) {
            UnitedApp.instance.lastReferrer = WebtrekkUtils.Referrer.home
            getManager()?.setSelectedChannel(shownGenre, channel)
            view?.findViewById<TextSwitcher>(R.id.txtChannelDescription)?.setText(channel.description)
        } else {
            // Without a radio manager the tap does nothing.
            getRadioManager()?.let { if (it.isPlaying()) it.pause() else it.play() }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The keypad has selected its channel already; the player screen hands back a related one.
        if (requestCode == PlayerActivity.REQUEST_CODE) {
            // A channel handed back is selected under its primary genre, which may differ from the
            // genre on screen.
            data?.getParcelableExtra<Channel>(PlayerActivity.SELECTED_CHANNEL)?.let { getManager()?.setSelectedChannel(it.connectedPrimaryGenre, it) }
        }
        // Clearing shownGenre forces showGenre to rebuild the list, since the selection may have
        // changed while another screen was open.
        shownGenre = null
        resetPosition()
    }

    companion object {
        private const val ARG_ANIMATE = "ARG_ANIMATE"

        /**
         * fill reads animate back to decide on the fade-in.
         */
        fun newInstance(animate: Boolean) = RadioFragment().apply {
            arguments = Bundle().apply { putBoolean(ARG_ANIMATE, animate) }
        }
    }
}
