/*
 * An empty annotated module that lets Glide generate its app API.
 */
package gartetra.unitedmusic.glide

import com.bumptech.glide.annotation.GlideModule

@GlideModule
class AppGlideModule : com.bumptech.glide.module.AppGlideModule()
