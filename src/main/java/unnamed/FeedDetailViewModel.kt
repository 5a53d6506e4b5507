package unnamed

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.viewModelScope
import javax.inject.Inject

/** The web feed's view model: the page address, the user, and sharing a page's short link. */
class FeedDetailViewModel @Inject constructor() : BaseViewModel() {
    val baseUrl: String get() = api().getServerUrl() + "/web/"
    val userId: String? get() = api().getUserInfo()?.userId
    val referralCode: String? get() = (api().getUserInfo()?.referral as? Map<*, *>)?.get("referralCode")?.toString()

    fun shareEvent(url: String?, eventId: String?, activity: Activity) = share(url, eventId, "event", activity)

    fun shareLeaderboard(url: String?, eventId: String?, type: String, activity: Activity) = share(url, eventId, type, activity)

    /** Shortens the link through the server, then offers it in the share sheet; the spinner goes either way. */
    private fun share(url: String?, eventId: String?, type: String, activity: Activity) = viewModelScope.launchCatchError({
        val link = api().getShortLinkShare(hashMapOf("link" to url.orEmpty(), "eventId" to eventId.orEmpty(), "type" to type)).shortLink
        activity.hideLoading()
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link ?: url)
        activity.startActivity(Intent.createChooser(send, null))
    }) { activity.hideLoading() }
}

/** A message from the page's script: what to do, and the link to share. */
class JsMessage(var action: String? = null, var shareUrl: String? = null)
