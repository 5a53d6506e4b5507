package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import android.app.AlertDialog
import androidx.fragment.app.Fragment
import com.qupworld.applecabs.R
import android.view.View
import android.view.WindowManager

object ViewUtils {
    /** The window resizes for the keyboard, so forms stay above it. */
    @JvmStatic
    fun setupActivity(activity: Activity) = activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
}

fun View.setOnClick(action: () -> Unit) = setOnClickListener { action() }

fun View.show() { visibility = View.VISIBLE }
fun View.hide() { visibility = View.GONE }

fun Activity.showToast(resId: Int, long: Boolean) = Toast.makeText(this, resId, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()

/** The avatar's full address: a relative path is taken under the server's image address. */
fun String.buildAvatarUrl(baseUrl: String?): String = if (startsWith("http") || baseUrl == null) this else baseUrl.trimEnd('/') + "/" + trimStart('/')

/** Ways to reach support: mail, call and, when chat is on, a text message. */
fun Fragment.showContactDialog(email: String?, phone: String?, title: String, chatEnabled: Boolean) {
    val ways = listOfNotNull(
        email?.let { getString(R.string.contact_email, it) to Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$it")) },
        phone?.let { getString(R.string.contact_call, it) to Intent(Intent.ACTION_DIAL, Uri.parse("tel:$it")) },
        phone?.takeIf { chatEnabled }?.let { getString(R.string.contact_chat) to Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$it")) },
    )
    AlertDialog.Builder(requireContext()).setTitle(title)
        .setItems(ways.map { it.first }.toTypedArray()) { _, i -> startActivity(ways[i].second) }.show()
}
