package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.ralvalix.pegasus.ui.third_party.ThirdPartyActivity

/** Opens payment links: outside the app, in the app's web page, or in the PayTM app. */
object MessageFormatter {
    fun openUrl(activity: Activity, url: String?) = activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.orEmpty())))

    fun openWebUrl(activity: Activity, url: String?) = activity.startActivity(ThirdPartyActivity.createIntent(activity, url, null, 0))

    /** Starts the PayTM app for the order; false when it is not installed. */
    fun startPayTm(activity: Activity, amount: String?, orderId: String?, txnToken: String?, mid: String?, requestCode: Int): Boolean {
        val intent = activity.packageManager.getLaunchIntentForPackage("net.one97.paytm") ?: return false
        activity.startActivityForResult(intent.putExtra("amount", amount).putExtra("orderid", orderId).putExtra("txnToken", txnToken).putExtra("mid", mid), requestCode)
        return true
    }
}
