package unnamed

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object ViewUtils {
    /** The window resizes for the keyboard, so forms stay above it. */
    @JvmStatic
    fun setupActivity(activity: Activity) = activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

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

    fun createBottomSheetDialog(context: Context) = BottomSheetDialog(context)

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

fun View.onClick(action: (View) -> Unit) = setOnClickListener { action(it) }

/** The screen shows over the lock screen. */
fun Activity.onDisableKeyguard() = window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
