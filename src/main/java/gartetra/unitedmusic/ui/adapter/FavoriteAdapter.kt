/*
 * Lists favourite channels by number and name and passes a tapped channel to onChannelClicked.
 */
package gartetra.unitedmusic.ui.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import gartetra.unitedmusic.R
import gartetra.unitedmusic.ext.inflate
import gartetra.unitedmusic.ext.onClickAnimation
import gartetra.unitedmusic.ext.runCustomFeedBack
import gartetra.unitedmusic.model.Channel

class FavoriteAdapter(val onChannelClicked: (channel: Channel) -> Unit) : RecyclerView.Adapter<FavoriteAdapter.FavoriteHolder>() {

    /**
     * getItemCount and binding read this list directly, so whoever edits or replaces it must
     * notify the adapter.
     */
    var channels: MutableList<Channel> = arrayListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoriteHolder {
        return FavoriteHolder(parent.inflate(R.layout.fragment_favorite_item))
    }

    override fun getItemCount(): Int {
        return channels.size
    }

    override fun onBindViewHolder(holder: FavoriteHolder, position: Int) {
        val channel = channels[position]
        holder.itemView.findViewById<TextView>(R.id.txtChannel).text = channel.lcn.toString()
        holder.itemView.findViewById<TextView>(R.id.txtChannelDescription).text = channel.name
        // The custom feedback and the press animation run first, then the bound channel goes to
        // the callback.
        holder.itemView.setOnClickListener {
            runCustomFeedBack()
            it.onClickAnimation()
            onChannelClicked(channel)
        }
    }

    class FavoriteHolder(itemView: View) : RecyclerView.ViewHolder(itemView)


}
