package unnamed

import android.app.Activity
import android.view.View
import android.view.WindowManager

object ViewUtils {
    /** The window resizes for the keyboard, so forms stay above it. */
    @JvmStatic
    fun setupActivity(activity: Activity) = activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
}

fun View.setOnClick(action: () -> Unit) = setOnClickListener { action() }
