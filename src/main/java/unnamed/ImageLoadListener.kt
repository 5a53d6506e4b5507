/*
 * A Glide request listener for bitmaps loaded from a String model. Both callbacks return false, so
 * Glide keeps its default handling of failures and loaded images.
 */
package unnamed

import android.graphics.Bitmap
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class ImageLoadListener(): RequestListener<String, Bitmap> {

    override fun onException(e: java.lang.Exception, model: String, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
        return false
    }

    override fun onResourceReady(resource: Bitmap, model: String, target: Target<Bitmap>, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
        return false
    }

}
