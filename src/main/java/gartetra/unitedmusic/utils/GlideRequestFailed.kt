/*
 * Turns a Glide request listener into a plain callback that runs when a drawable load fails.
 */
package gartetra.unitedmusic.utils

import android.graphics.drawable.Drawable

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class GlideRequestFailed(private val onRequestFailed: () -> Unit) : RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
        onRequestFailed()
        // Returning true marks the failure as handled, so Glide does not call the target's own
        // onLoadFailed.
        return true
    }

    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        // Returning false lets Glide deliver the drawable to the target as usual.
        return false
    }

}
