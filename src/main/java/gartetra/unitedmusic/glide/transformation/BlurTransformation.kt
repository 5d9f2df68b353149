/*
 * Glide transformation that blurs a bitmap by downscaling it and then upscaling it with filtering.
 * Equality, the hash and the disk cache key all depend on sampling.
 */
package gartetra.unitedmusic.glide.transformation

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/**
 * Blurs the image by shrinking it by the sampling factor and stretching it back with filtering.
 */
class BlurTransformation(context: Context, private val sampling: Int = 8) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // With sampling 8, a 400x300 bitmap becomes 50x37, and maxOf keeps a tiny image at least 1
        // px on each side.
        val small = Bitmap.createScaledBitmap(
            toTransform,
            maxOf(1, toTransform.width / sampling),
            maxOf(1, toTransform.height / sampling),
            true
        )
        // Stretches the small copy to the requested size, so the output is outWidth by outHeight
        // whatever the source's ratio.
        return Bitmap.createScaledBitmap(small, outWidth, outHeight, true)
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("$ID$sampling".toByteArray())
    }

    override fun equals(other: Any?) = other is BlurTransformation && other.sampling == sampling

    override fun hashCode() = ID.hashCode() + sampling

    companion object {
        private const val ID = "gartetra.unitedmusic.glide.transformation.BlurTransformation"
    }
}
