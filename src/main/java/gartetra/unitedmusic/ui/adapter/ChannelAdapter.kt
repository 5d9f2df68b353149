/*
 * Lists a genre's channels and tracks the selected row by position, with -1 meaning none. Changing
 * selectedChannel rebinds only the newly selected and previously selected rows. Binding draws
 * every row over one shared background gradient, which is rebuilt only after the genre changes.
 * The selected row is enlarged and shows a play or stop icon instead of its label. Taps report the
 * channel and whether the selection changed through onChannelSelected.
 */
package gartetra.unitedmusic.ui.adapter

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import org.jetbrains.anko.backgroundDrawable

import gartetra.unitedmusic.R
import gartetra.unitedmusic.ext.getBackgroundGradient
import gartetra.unitedmusic.ext.inflate
import gartetra.unitedmusic.ext.getRadioManager
import gartetra.unitedmusic.ext.runCustomFeedBack
import gartetra.unitedmusic.model.Channel
import gartetra.unitedmusic.model.Genre

class ChannelAdapter(private val onChannelSelected: (ChannelAdapter, Int, Channel, Boolean) -> Unit) :
    RecyclerView.Adapter<ChannelAdapter.ChannelHolder>() {

    var channels: MutableList<Channel>? = null
        set(value) {
            // Assigning a new list does not call notifyDataSetChanged. Going through the
            // selectedChannel setter still rebinds the old selected position: if 3 was selected,
            // the setter stores 3 as the previous value and calls notifyItemChanged(3).
            field = value
            previousSelectedChannel = -1
            selectedChannel = -1
        }
    var genre: Genre? = null
        set(value) {
            field = value
            backgroundGradient = null
        }
    private var previousSelectedChannel = -1
    var selectedChannel = -1
        set(value) {
            // The old value is saved first so its row can be redrawn unselected. For example,
            // moving from 2 to 5 rebinds row 5 and then row 2. A value of -1 on either side is
            // skipped.
            previousSelectedChannel = field
            field = value

            if (value != -1) {
                notifyItemChanged(value)
            }

            if (previousSelectedChannel != -1) {
                notifyItemChanged(previousSelectedChannel)
            }
        }

    class ChannelHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * One drawable is shared by every row and built lazily on the first bind. If genre is null it
     * stays null, so it is rebuilt on each bind.
     */
    private var backgroundGradient: Drawable? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ChannelHolder(
        parent.inflate(R.layout.view_channel)
    )

    override fun getItemCount() = channels?.size ?: 0

    override fun onBindViewHolder(holder: ChannelHolder, position: Int) {
        val model = channels?.get(position)

        if (model != null) {
            holder.itemView.findViewById<TextView>(R.id.txtChannel).text = model.lcnId
            holder.itemView.setOnClickListener {

                // The position captured at bind time is used. A new position updates the
                // selection, which rebinds rows, and reports true. Tapping the selected row again
                // reports false and changes nothing in the adapter.
                val oldChannel = selectedChannel

                if (oldChannel != position) {

                    selectedChannel = position
                    runCustomFeedBack()
                    onChannelSelected(this, selectedChannel, model, true)

                } else {
                    onChannelSelected(this, oldChannel, model, false)
                }
            }

            if (backgroundGradient == null) {
                // A genre with a channel background color passes that color to the gradient
                // builder. Otherwise the genre's default gradient is used.
                if (genre != null && genre!!.hasChannelBackgroundColor()) {
                    backgroundGradient = genre?.getBackgroundGradient(
                        holder.itemView.context,
                        genre?.getChannelColorBackground()
                    )
                } else {
                    backgroundGradient = genre?.getBackgroundGradient(
                        holder.itemView.context
                    )
                }
            }

            holder.itemView.findViewById<View>(R.id.viewBackgroundColored).backgroundDrawable =
                backgroundGradient

            // Every property set for the selected row is reset in the else branch. Holders are
            // recycled, so a reused view would otherwise keep the enlarged, opaque look.
            if (selectedChannel == position) {
                holder.itemView.findViewById<View>(R.id.viewBackgroundColored).alpha = 1f
                holder.itemView.scaleX = 1.2f
                holder.itemView.scaleY = 1.2f
                // When getRadioManager reports playing, the miniplayer stop icon is used for
                // dynamic-stream genres or playlist channels. Any other channel gets the other
                // stop icon.
                if (getRadioManager()?.isPlaying() == true) {
                    Glide.with(holder.itemView).load(
                        if (genre?.usesDynamicAudioStreams == true || model.isPlaylist) R.drawable.icon_stop_miniplayer
                        else R.drawable.exo_icon_stop
                    )
                        .into(holder.itemView.findViewById<ImageView>(R.id.btnPlayPause))
                } else {
                    Glide.with(holder.itemView).load(R.drawable.icon_play_miniplayer)
                        .into(holder.itemView.findViewById<ImageView>(R.id.btnPlayPause))
                }

                holder.itemView.findViewById<TextView>(R.id.txtChannel).visibility = View.GONE
                holder.itemView.findViewById<ImageView>(R.id.btnPlayPause).visibility =
                    View.VISIBLE

                // The text color is applied only when the genre supplies one; the label stays
                // hidden while the row is selected.
                genre?.getSelectedChannelColor()?.let {
                    holder.itemView.findViewById<TextView>(R.id.txtChannel)
                        .setTextColor(it)
                }
            } else {

                holder.itemView.findViewById<TextView>(R.id.txtChannel)
                    .setTextColor(Color.WHITE)
                holder.itemView.findViewById<View>(R.id.viewBackgroundColored).alpha = 0f
                holder.itemView.scaleX = 1f
                holder.itemView.scaleY = 1f
                holder.itemView.findViewById<TextView>(R.id.txtChannel).visibility = View.VISIBLE
                holder.itemView.findViewById<ImageView>(R.id.btnPlayPause).visibility = View.GONE
            }
        }
    }
}
