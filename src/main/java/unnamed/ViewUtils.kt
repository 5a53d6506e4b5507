package unnamed

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetDialog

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
