package unnamed

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetDialog

object ViewUtils {
    /** The window resizes for the keyboard, so forms stay above it. */
    @JvmStatic
    fun setupActivity(activity: Activity) = activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

    fun showToastMessage(context: Context, message: String, long: Boolean) =
        Toast.makeText(context, message, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()

    fun showToast(context: Context, message: Int, long: Boolean) = showToastMessage(context, context.getString(message), long)

    fun showSuccessToast(context: Context, message: Int, long: Boolean) = showToast(context, message, long)

    fun alertBuilder(context: Context) = AlertDialog.Builder(context)

    fun createBottomSheet(context: Context) = BottomSheetDialog(context)

    /** A stored avatar path under the images address; full URLs stay as they are. */
    fun avatarUrl(avatar: String, base: String) = if (avatar.startsWith("http")) avatar else base + avatar
}

fun View.setOnClick(action: () -> Unit) = setOnClickListener { action() }
fun View.show() { visibility = View.VISIBLE }
fun View.hide() { visibility = View.GONE }
fun View.visible() = show()
fun View.gone() = hide()
fun View.invisible() { visibility = View.INVISIBLE }
