/*
 * Favourites tab that shows the manager's favourite channels in a two-column animated grid. A tap
 * sets the favourites referrer and selects the channel under the genre that the aliased genre
 * extension gives.
 */
package gartetra.unitedmusic.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import gartetra.unitedmusic.R
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.ext.TabFragmentCreator
import gartetra.unitedmusic.ext.genre as connectedGenre
import gartetra.unitedmusic.ext.getManager
import gartetra.unitedmusic.ui.adapter.FavoriteAdapter
import gartetra.unitedmusic.ui.widget.GridRecyclerViewAnimated
import gartetra.unitedmusic.utils.WebtrekkUtils

/**
 * The favourites tab: the favourite channels in lcn order; picking one selects it.
 */
class FavoriteFragment : AbsFragment() {

    override fun getLayout() = R.layout.fragment_favorite

    /**
     * The referrer is set first, so it is already in place when setSelectedChannel runs.
     */
    private val adapter = FavoriteAdapter { channel ->
        UnitedApp.instance.lastReferrer = WebtrekkUtils.Referrer.favorites
        getManager()?.setSelectedChannel(channel.connectedGenre, channel)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.title = getString(R.string.favorite)
        // The list is read once, when the view is created; without a manager it is empty.
        adapter.channels = getManager()?.getFavoritesChannel() ?: arrayListOf()
        view.findViewById<GridRecyclerViewAnimated>(R.id.favoritesList).apply {
            layoutManager = GridLayoutManager(context, 2)
            adapter = this@FavoriteFragment.adapter
        }
    }

    /**
     * The companion is the tab's factory, built from this constructor reference.
     */
    companion object : TabFragmentCreator(::FavoriteFragment)
}
