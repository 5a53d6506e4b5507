package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.qupworld.applecabs.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import android.content.res.Resources
import android.graphics.Bitmap
import android.widget.ImageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object ViewUtils {
    /** The window resizes for the keyboard, so forms stay above it. */
    @JvmStatic
    fun setupActivity(activity: Activity) = activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

    @JvmStatic
    fun createBottomSheetDialog(context: Context) = BottomSheetDialog(context)

    @JvmStatic
    fun setClickListener(view: View, action: () -> Unit) = view.setOnClickListener { action() }

    /** [action] runs after each change of the text. */
    @JvmStatic
    fun setTextChangedListener(view: TextView, action: () -> Unit) = view.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) = action()
    })

    fun showToastMessage(context: Context, message: String, long: Boolean) =
        Toast.makeText(context, message, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()

    fun showToast(context: Context, message: Int, long: Boolean) = showToastMessage(context, context.getString(message), long)

    fun showSuccessToast(context: Context, message: Int, long: Boolean) = showToast(context, message, long)

    fun alertBuilder(context: Context) = AlertDialog.Builder(context)

    fun createBottomSheet(context: Context) = BottomSheetDialog(context)

    /** A stored avatar path under the images address; full URLs stay as they are. */
    fun avatarUrl(avatar: String, base: String) = if (avatar.startsWith("http")) avatar else base + avatar
    /** Runs block on scope: its result goes to onSuccess, a failure to onError. */
    fun <T> request(scope: CoroutineScope, block: suspend () -> T, onSuccess: (T) -> Unit, onStart: (() -> Unit)? = null,
                    onError: (Throwable) -> Unit = {}): Job = scope.launch {
        onStart?.invoke()
        val result = runCatching { block() }
        result.onSuccess(onSuccess).onFailure { it.printStackTrace(); onError(it) }
    }

    /** The block's result, or null when it fails. */
    suspend fun <T> awaitResult(block: suspend () -> T): T? = runCatching { block() }.getOrNull()

    fun getPaymentMethodType(card: CreditCard?): Int = card?.type ?: 0

    fun gone(view: View) { view.visibility = View.GONE }

    fun visible(view: View) { view.visibility = View.VISIBLE }


    /** Shows the bitmap scaled to width (kept as is when the view has no width). */
    fun setScaledBitmap(resources: Resources, bitmap: Bitmap, width: Int, view: ImageView) = view.setImageBitmap(
        if (width <= 0) bitmap else Bitmap.createScaledBitmap(bitmap, width, bitmap.height * width / bitmap.width, true))

    /** Layout passes need nothing more here. */
    fun onGlobalLayout() {}

    fun confirmGoBack(activity: Activity, message: Int, negative: Int, positive: Int, onConfirm: () -> Unit) {
        AlertDialog.Builder(activity).setMessage(message).setNegativeButton(negative, null)
            .setPositiveButton(positive) { _, _ -> onConfirm() }.show()
    }
}

fun View.setOnClick(action: () -> Unit) = setOnClickListener { action() }

fun View.click(action: () -> Unit) = setOnClickListener { action() }

fun View.show() { visibility = View.VISIBLE }

fun View.hide() { visibility = View.GONE }

fun createBottomSheetDialog(context: Context) = ViewUtils.createBottomSheetDialog(context)

fun Context.showToast(message: String, long: Boolean) =
    Toast.makeText(this, message, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()

fun Context.showToast(message: Int, long: Boolean) = showToast(getString(message), long)

/** Asks [message] with OK and Cancel; OK runs [onOk]. */
fun Activity.showConfirmDialog(message: String, onOk: () -> Unit) {
    AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok) { _, _ -> onOk() }
        .setNegativeButton(android.R.string.cancel, null).show()
}
fun View.visible() = show()
fun View.gone() = hide()
fun View.invisible() { visibility = View.INVISIBLE }
fun View.onClick(action: (View) -> Unit) = setOnClickListener { action(it) }

/** The screen shows over the lock screen. */
fun Activity.onDisableKeyguard() = window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)

/** The avatar's full address: a relative path is taken under the server's image address. */
fun String.buildAvatarUrl(baseUrl: String?): String = if (startsWith("http") || baseUrl == null) this else baseUrl.trimEnd('/') + "/" + trimStart('/')

/** Ways to reach support: mail, call and, when chat is on, a text message. */
fun Fragment.showContactDialog(email: String?, phone: String?, title: String, chatEnabled: Boolean) {
    val ways = listOfNotNull(
        email?.let { getString(R.string.contact_email, it) to Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$it")) },
        phone?.let { getString(R.string.contact_call, it) to Intent(Intent.ACTION_DIAL, Uri.parse("tel:$it")) },
        phone?.takeIf { chatEnabled }?.let { getString(R.string.contact_chat) to Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$it")) },
    )
    android.app.AlertDialog.Builder(requireContext()).setTitle(title)
        .setItems(ways.map { it.first }.toTypedArray()) { _, i -> startActivity(ways[i].second) }.show()
}
