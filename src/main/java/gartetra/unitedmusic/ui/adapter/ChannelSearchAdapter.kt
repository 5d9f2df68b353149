/*
 * Shows search results in a RecyclerView that mixes channel rows, artist rows and header rows.
 * updateItems builds the list: it pulls matching single-artist channels to the top under one
 * Separator, puts everything else under a second one, stores the result in channelList and
 * redraws. getItemViewType picks the header layout for a Separator and the row layout for anything
 * else, and onBindViewHolder fills each row by the entry's runtime type. Rows are recycled across
 * kinds, so each branch resets the views that another kind changes.
 */
package gartetra.unitedmusic.ui.adapter

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import gartetra.unitedmusic.R
import gartetra.unitedmusic.application.UnitedApp
import gartetra.unitedmusic.ext.genre as connectedGenre
import gartetra.unitedmusic.ext.inflate
import gartetra.unitedmusic.model.Artist
import gartetra.unitedmusic.model.Channel

class ChannelSearchAdapter(
    private val onChannelClick: (Channel) -> Unit,
    private val onArtistClick: ((Artist) -> Unit)? = null,
) : RecyclerView.Adapter<ChannelSearchAdapter.ChannelSearchHolder>() {

    /**
     * The first group holds channels whose genre is single-artist and whose name contains
     * searchName or is contained in it. The test is case-sensitive, and a null searchName accepts
     * every such channel. For items [A "Rock Hits" single-artist, B, artist X] and searchName
     * "Rock", the list becomes [artist header, A, other header, B, X]. With no match the items are
     * kept as given, without headers.
     */
    fun updateItems(items: List<Any>?, searchName: String? = null) {
        this.channelList = null

        val artistChannelList = items?.filter {
            val channel = (it as? Channel) ?: return@filter false
            channel.connectedGenre?.isSingleArtist == true && channel.name != null && (searchName == null || channel.name!!.contains(searchName) || searchName.contains(channel.name!!))
        } ?: emptyList()

        if (artistChannelList.isNotEmpty()) {
            val list = arrayListOf<Any>()
            list.add(Separator(UnitedApp.instance.getString(R.string.artist_channels_label)))
            list.addAll(artistChannelList)

            // Everything not in the first group, single-artist channels that failed the name test
            // and non-Channel items such as Artist included, lands here.
            val channelList = items?.filter {
                // Membership uses equals, so any item equal to one in the first group is left out
                // here.
                it !in artistChannelList
            } ?: emptyList()

            if (channelList.isNotEmpty()) {
                list.add(Separator(UnitedApp.instance.getString(R.string.other_channels_label)))
                list.addAll(channelList)
            }

            this.channelList = list
        } else {
            this.channelList = items
        }

        notifyDataSetChanged()
    }


    /**
     * Only artist rows read this, at bind time, to highlight the match; updateItems does not set
     * it.
     */
    var searchedText: String? = null

    enum class Type {
        ITEM,
        SEPARATOR
    }

    /**
     * Assigning this directly skips notifyDataSetChanged; entries that are not Channel, Artist or
     * Separator get the row layout with nothing bound.
     */
    var channelList: List<Any>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelSearchHolder {
        return if (viewType == Type.SEPARATOR.ordinal) {
            ChannelSearchHolder(parent.inflate(R.layout.view_channel_search_separator))
        } else {
            ChannelSearchHolder(parent.inflate(R.layout.view_channel_search))
        }
    }

    override fun getItemCount(): Int {
        return channelList?.size ?: 0
    }

    /**
     * A null or empty list falls back to the base value, 0, which equals ITEM.ordinal.
     */
    override fun getItemViewType(position: Int): Int {
        return channelList?.let {
            if (it.isNotEmpty()) {
                if (it[position] is Separator) {
                    Type.SEPARATOR.ordinal
                } else {
                    Type.ITEM.ordinal
                }
            } else {
                super.getItemViewType(position)
            }
        } ?: super.getItemViewType(position)
    }

    override fun onBindViewHolder(holder: ChannelSearchHolder, position: Int) {
        channelList?.get(position)?.let {
            if (it is Channel) {
                val channel = it

                    // The layout's colour first, so a recycled row drops the previous genre's.
                    holder.itemView.findViewById<TextView?>(R.id.txtChannelLcn)
                        ?.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.colorAccent))
                    channel.connectedGenre?.let { genre ->
                        if (genre.hasColor()) {
                            genre.getColor()?.let { color ->
                                holder.itemView.findViewById<TextView?>(R.id.txtChannelLcn)
                                    ?.setTextColor(color)
                            }
                        }
                    }

                holder.itemView.findViewById<TextView>(R.id.txtChannelLcn).text = channel.lcnId
                holder.itemView.findViewById<TextView>(R.id.txtChannelName).text = it.name
                holder.itemView.setOnClickListener { onChannelClick(channel) }
                // Artist rows hide the number and play icon and may grey the name, so a recycled
                // row restores them here; channel rows never show the divider.
                holder.itemView.findViewById<TextView>(R.id.txtChannelLcn).visibility =
                    View.VISIBLE
                holder.itemView.findViewById<ImageView>(R.id.txtChannelPlay).visibility =
                    View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.txtChannelName)
                    .setTextColor(Color.WHITE)
                holder.itemView.findViewById<View>(R.id.dividerBottom).visibility = View.GONE
            } else if (it is Artist) {
                val artist = it
                // Artist rows have no number or play control, and their click does nothing when
                // onArtistClick is null.
                holder.itemView.findViewById<TextView>(R.id.txtChannelLcn).visibility = View.GONE
                holder.itemView.findViewById<ImageView>(R.id.txtChannelPlay).visibility = View.GONE
                holder.itemView.setOnClickListener { onArtistClick?.invoke(artist) }

                // The name text is set only when searchedText is non-null. For artist "The
                // Beatles" and search "beat", indexOf ignoring case gives 4, so characters 4 to 8
                // turn white on grey text.
                searchedText?.let {
                    try {
                        val spanString = SpannableString(artist.artist)
                        // When the text is absent, indexOf returns -1 and setSpan throws on the
                        // negative start; the catch then skips setting the name.
                        val index = artist.artist.indexOf(it, ignoreCase = true)
                        spanString.setSpan(
                            ForegroundColorSpan(Color.WHITE),
                            index,
                            index + it.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        holder.itemView.findViewById<TextView>(R.id.txtChannelName)
                            .setTextColor(Color.parseColor("#cccccc"))
                        holder.itemView.findViewById<TextView>(R.id.txtChannelName).text =
                            spanString
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                // The divider separates artist rows but is hidden on the last row of the whole
                // list.
                if (position + 1 == itemCount) {
                    holder.itemView.findViewById<View>(R.id.dividerBottom).visibility = View.GONE
                } else {
                    holder.itemView.findViewById<View>(R.id.dividerBottom).visibility = View.VISIBLE
                }
            } else if (it is Separator) {
                val separator = it
                holder.itemView.findViewById<TextView>(R.id.txtSeparator).text = separator.label
            }
        };
    }

    class ChannelSearchHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class Separator(val label: String)

}
