/*
 * Shows genre tiles in a RecyclerView, each with an icon, an optional selected-state icon and a
 * gradient background. Each tap reports both the holder's current position and the position the
 * tile was bound at. Icons come either as a resource id or as a string that Glide loads.
 */
package gartetra.unitedmusic.ui.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import gartetra.unitedmusic.R
import gartetra.unitedmusic.ext.getBackgroundGradient
import gartetra.unitedmusic.ext.inflate
import gartetra.unitedmusic.model.Genre

class GenreAdapter(val onGenreClicked: (view: GenreAdapter, genre: Genre, realPosition: Int, virtualPosition: Int) -> Unit) : RecyclerView.Adapter<GenreAdapter.GenreHolder>() {

    var genres: MutableList<Genre>? = null

    /**
     * Computed on the first getItemCount call and then cached, so genres must be set before that;
     * later replacements or size changes do not alter the count.
     */
    private val realCount: Int by lazy { genres?.size ?: 0 }

    /**
     * An out-of-range position or a null list yields null instead of throwing.
     */
    fun getGenre(position: Int): Genre? {
        return try {
            genres?.get(position)
        } catch (ex: Exception) {
            null
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenreHolder {
        return GenreHolder(parent.inflate(R.layout.view_genre))
    }

    override fun getItemCount(): Int {
        return realCount
    }

    override fun onBindViewHolder(holder: GenreHolder, position: Int) {
        genres?.get(position)?.let { genre ->

            val txtGenre = holder.itemView.findViewById<ImageView>(R.id.txtGenre)
            val drawable = try {
                genre.getIconResource(txtGenre.context)
            } catch (ex: Exception) {
                ex.printStackTrace()
                null
            }

            // An Int is used as a drawable resource and a String is loaded by Glide. Any other
            // type leaves the recycled image in place, while null clears it.
            if (drawable != null) {
                if (drawable is Int) {
                    try {
                        txtGenre.setImageResource(drawable)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
                if (drawable is String) {
                    Glide.with(txtGenre).load(drawable).into(txtGenre)
                }

            } else {
                txtGenre.setImageBitmap(null)
            }

            // adapterPosition follows later moves and is -1 once the holder has no position; the
            // last argument stays the position at bind time.
            holder.itemView.setOnClickListener { onGenreClicked(this@GenreAdapter, genre, holder.adapterPosition, position) }


            val iconSelected = holder.itemView.findViewById<ImageView>(R.id.iconSelected)
            // Hidden first, so a recycled row shows the selected icon only when this genre
            // supplies one.
            iconSelected.visibility = View.GONE
            genre.getIconResourceSel(iconSelected.context)?.let {
                if (it is Int) {
                    iconSelected.setImageResource(it)
                }
                if (it is String) {
                    Glide.with(iconSelected).load(it).into(iconSelected)
                }
                iconSelected.visibility  = View.VISIBLE
            }

            holder.itemView.findViewById<View>(R.id.viewBackgroundColored).background = genre.getBackgroundGradient(holder.itemView.context)


        }
    }


    class GenreHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
