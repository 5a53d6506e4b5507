package unnamed

import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget

/** The app's image loading: Glide 3. */
object ImageLoader {
    fun with(activity: FragmentActivity?): RequestManager = Glide.with(activity)
}

fun RequestManager.loadUrl(url: String?) = load(url)

typealias ImageTarget<T> = SimpleTarget<T>
typealias ImageTransition<T> = GlideAnimation<T>
