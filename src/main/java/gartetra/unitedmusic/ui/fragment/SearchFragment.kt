/*
 * Lets the user search artists by typing, then shows the channels of a chosen artist and keeps
 * recent search terms as tappable entries, with a mood chooser on top. Typing fires the text
 * watcher, which calls search(): the artist list is filtered in a background coroutine and a
 * main-thread coroutine awaits it and hands it to the adapter. Adapter callbacks route a tapped
 * artist to showChannels and a tapped channel to setSelectedChannel. The text watcher is detached
 * whenever the field is filled from code, so that filling it does not start a new search.
 */
package gartetra.unitedmusic.ui.fragment

import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.gartetra.common.extensions.hideKeyboard
import java.text.ParseException
import kotlinx.android.synthetic.main.fragment_search.*
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import gartetra.unitedmusic.R
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.ext.TabFragmentCreator
import gartetra.unitedmusic.ext.inflate
import gartetra.unitedmusic.ext.getMain
import gartetra.unitedmusic.ext.getManager
import gartetra.unitedmusic.ext.genre
import gartetra.unitedmusic.ext.getSharedManager
import gartetra.unitedmusic.ext.containsNow
import gartetra.unitedmusic.ext.genre as connectedGenre
import gartetra.unitedmusic.model.Artist
import gartetra.unitedmusic.model.Channel
import gartetra.unitedmusic.model.mood.MoodWindow
import gartetra.unitedmusic.ui.adapter.ChannelSearchAdapter
import gartetra.unitedmusic.utils.FirebaseUtils
import gartetra.unitedmusic.utils.SimpleTextWatcher
import gartetra.unitedmusic.utils.WebtrekkUtils

class SearchFragment : AbsFragment(), ChooseMoodFragment.CallBackMood {

	override fun getLayout() = R.layout.fragment_search

	/**
	 * Holds the artist filter that is still running; each call to search() cancels the previous
	 * one before replacing it.
	 */
	var search: Deferred<List<Artist>?>? = null
	/**
	 * The first callback handles a tapped channel by tracking the typed phrase and selecting the
	 * channel; the second handles a tapped artist.
	 */
	private val adapter = ChannelSearchAdapter({ channel ->
		WebtrekkUtils.trackEvent(
			WebtrekkUtils.TrackingEvent.SEARCH,
			mapOf(WebtrekkUtils.SEARCH_PHRASE_KEY to editSearch?.text.toString(), WebtrekkUtils.RELATED_NAME_KEY to (channel.name ?: ""))
		)
		setSelectedChannel(channel)
	}, this::showChannels)
	private val textChangeListener = object : SimpleTextWatcher() {
		override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
			search(s.toString())
		}
	}

	private fun setSelectedChannel(channel: Channel) {
		getManager()?.apply {
			setSelectedChannel(channel.connectedGenre, channel)
		}
		editSearch.text = null
		activity?.let { hideKeyboard(it) }
	}

	private fun showChannels(artist: Artist) {
		activity?.let { hideKeyboard(it) }
		// Without detaching the watcher, writing the artist name would call search() and replace
		// the channel list with artist results.
		editSearch?.removeTextChangedListener(textChangeListener)
		editSearch?.setText(artist.artist)
		editSearch?.addTextChangedListener(textChangeListener)
		FirebaseUtils.sendSelectedAuthor(context, artist.artist)

		// Keeps channels whose lcn appears in the artist's channel list and that have a genre; the
		// final order comes from the lcn sort further down.
		val orderedChannels = getManager()?.channels
			?.filter { channel ->
				artist.channels.contains(channel.lcn) && channel.genre != null
			}
			?.sortedByDescending {
				val name = it.name
				it.connectedGenre?.isSingleArtist == true && name != null && (name.contains(artist.artist) || artist.artist.contains(name))
			}
			?.toMutableList()

		// Adds single-artist channels whose name matches either way, even if absent from
		// artist.channels; for artist "Queen", a single-artist channel named "Queen Radio" is
		// included.
		val singleArtistChannels = getManager()?.channels?.filter { channel ->
			val name = channel.name
			channel.connectedGenre?.isSingleArtist == true && name != null &&
				(name.contains(artist.artist) || artist.artist.contains(name))
		}

		if (singleArtistChannels != null && orderedChannels != null) {
			orderedChannels.addAll(singleArtistChannels)
		}

		// The merge can list a channel twice; distinctBy keeps its first occurrence per lcn, then
		// sorts by ascending lcn.
		val distinctChannels = orderedChannels?.distinctBy { it.lcn }?.sortedBy { it.lcn }
		adapter.updateItems(distinctChannels, artist.artist)

		// The recent-term entries are rebuilt only when the shared manager reports that the term
		// was added.
		if (getSharedManager()?.addSearchTerm(context, artist.artist) == true) {
			refreshSearchTerms()
		}

		recyclerView?.background = null
	}

	override fun onStart() {
		super.onStart()
		WebtrekkUtils.trackScreenEvent(WebtrekkUtils.TrackingPage.SEARCH)
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		getMain().title = getString(R.string.artist_search)
		FirebaseUtils.sendCurrentScreen(activity, "search")
		super.onActivityCreated(savedInstanceState)

	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		btnClearSearch.visibility = View.GONE
		recyclerView.adapter = adapter
		btnClearSearch.setOnClickListener { editSearch.text = null }
		progressSearch?.visibility = View.GONE

		refreshSearchTerms()
		getCurrentMoodWindow()?.let { childFragmentManager.beginTransaction().replace(R.id.moodContainer, ChooseMoodFragment.newInstance(it)).commit() }
		editSearch?.addTextChangedListener(textChangeListener)
		editSearch?.setOnEditorActionListener { _, actionId, _ ->
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				activity?.let { hideKeyboard(it) }
				true
			} else {
				false
			}
		}
	}

	fun search(text: String?) {
		search?.cancel()
		recyclerView?.setBackgroundResource(R.drawable.background_search)
		text?.let { adapter.searchedText = it }
		// Case-insensitive substring match sorted by name length, then alphabetically; for "ab",
		// "ABBA" (4) comes before "Abbas" (5). Null text yields null.
		search = GlobalScope.async {
			text?.let { searchedText ->
				val searchAuthorList = getManager()?.artists?.filter { it.artist.contains(searchedText, ignoreCase = true) }?.sortedWith(
					Comparator { artist1, artist2 ->
						when {
							artist1.artist.length > artist2.artist.length -> 1
							artist1.artist.length < artist2.artist.length -> -1
							else -> artist1.artist.compareTo(artist2.artist)
						}
					}
				)
				return@async searchAuthorList
			}
			return@async null
		}

		GlobalScope.launch(Dispatchers.Main) {
			// Stops when no search is stored or it was cancelled, since "!= false" is also true
			// for null.
			if (search?.isCancelled != false) {
				return@launch
			}
			if (progressSearch?.visibility == View.GONE) {
				progressSearch?.visibility = View.VISIBLE
			}
			// Empty text skips the await and passes null, so refreshView falls back to the logo
			// and recent terms.
			val artistList = if (text.isNullOrEmpty()) null else search?.await()
			adapter.updateItems(artistList)
			refreshView()
			progressSearch?.visibility = View.GONE
		}
	}

	private fun refreshView() {
		// With no items, the logo and recent terms are shown and the list is hidden; otherwise the
		// reverse.
		if (adapter.channelList.isNullOrEmpty()) {
			imgLogo?.visibility = View.VISIBLE
			flexSearchResultsContainer?.visibility = View.VISIBLE
			recyclerView?.visibility = View.GONE
		} else {
			flexSearchResultsContainer?.visibility = View.GONE
			recyclerView?.visibility = View.VISIBLE
			imgLogo?.visibility = View.GONE
		}

		val showSearchDeleteButton = editSearch?.text?.isNotEmpty() == true
		btnClearSearch?.visibility = if (showSearchDeleteButton) View.VISIBLE else View.GONE
	}

	@Throws(ParseException::class)
	private fun getCurrentMoodWindow(): MoodWindow? = getManager()?.moodsWindows?.firstOrNull { it.containsNow() }

	override fun onBackPressed(): Boolean {
		// Back first clears non-empty search text and consumes the press; only an empty field lets
		// the parent handle it.
		return if (editSearch.text.isNullOrEmpty()) {
			super.onBackPressed()
		} else {
			editSearch.text = null
			true
		}
	}

	private fun refreshSearchTerms() {
		// Removes old entries first so that repeated calls don't stack duplicates.
		flexSearchResultsContainer.removeAllViews()
		getSharedManager()?.searchTerms?.forEach { text ->
			val searchResultView = flexSearchResultsContainer.inflate(R.layout.view_search_result) as TextView
			searchResultView.apply {
				this.text = text
				setOnClickListener {
					WebtrekkUtils.trackEvent(WebtrekkUtils.TrackingEvent.RECENT_SEARCH, mapOf(WebtrekkUtils.RELATED_NAME_KEY to text))
					editSearch?.removeTextChangedListener(textChangeListener)
					editSearch?.setText(text)
					editSearch?.addTextChangedListener(textChangeListener)
					editSearch?.setSelection(editSearch?.text?.length ?: 0)

					// Needs an exact name match; without one, only the text is set and the view
					// refreshed.
					val artist = getManager()?.artists?.firstOrNull { it.artist == text }
					if (artist != null) {
						recyclerView?.setBackgroundResource(R.drawable.background_search)
						showChannels(artist)
					}
					refreshView()
				}
			}
			flexSearchResultsContainer.addView(searchResultView)
		}
	}

	/**
	 * Called by the mood chooser; the referrer is recorded as search before the channel is
	 * selected.
	 */
	override fun onChannelSelected(channel: Channel) {
		setReferrer()
		getManager()?.setSelectedChannel(channel.connectedGenre, channel)
	}

	private fun setReferrer() {
		UnitedApp.instance.lastReferrer = WebtrekkUtils.Referrer.search
	}

	/**
	 * The companion passes this fragment's constructor to TabFragmentCreator.
	 */
	companion object : TabFragmentCreator(::SearchFragment) {
		const val TAG = "SearchFragment"
	}
}
