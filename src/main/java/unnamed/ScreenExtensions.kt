/*
 * Extension helpers for screens: a loading spinner, snackbars and dialogs on an Activity; toolbar,
 * dialer, help dialog, location and keyboard on a Fragment. Also a text listener, WebView
 * settings, and a mapping from a link to an Intent. The spinner is found again by its view tag, so
 * showLoading and hideLoading pair through that tag and not through any stored field. Dialogs are
 * built with ViewUtils.alertBuilder.
 */
package unnamed

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.qupworld.applecabs.R

/** A spinner over the screen until hideLoading; callable from any thread. */
fun Activity.showLoading() = runOnUiThread {
    // The tag check keeps repeated showLoading calls from stacking spinners; one hideLoading then
    // removes the only one.
    if (window.decorView.findViewWithTag<View>("loading") == null) {
        (window.decorView as FrameLayout).addView(ProgressBar(this).apply { tag = "loading" })
    }
}

fun Activity.hideLoading() = runOnUiThread {
    // When no spinner is showing, this does nothing.
    window.decorView.findViewWithTag<View>("loading")?.let { (window.decorView as FrameLayout).removeView(it) }
}

/**
 * getIdentifier returns 0 when the platform has no such dimension, and the height is then taken as
 * 0.
 */
fun Activity.statusBarHeight(): Int =
    resources.getIdentifier("status_bar_height", "dimen", "android").let { if (it > 0) resources.getDimensionPixelSize(it) else 0 }

fun Activity.showSnack(message: String?, actionText: Int = android.R.string.ok, action: (() -> Unit)? = null) {
    // A null message shows an empty bar rather than failing.
    val bar = Snackbar.make(findViewById(android.R.id.content), message.orEmpty(), Snackbar.LENGTH_LONG)
    if (action != null) bar.setAction(actionText) { action() }
    bar.show()
}

/**
 * Not cancelable, so the dialog only closes through one of its two buttons, and each button runs
 * its own callback.
 */
fun Activity.showRetryDialog(message: Int, cancel: Int, retry: Int, onCancelClick: () -> Unit, onRetryClick: () -> Unit) {
    ViewUtils.alertBuilder(this).setMessage(message).setCancelable(false)
        .setNegativeButton(cancel) { _, _ -> onCancelClick() }.setPositiveButton(retry) { _, _ -> onRetryClick() }.show()
}

fun Fragment.setToolbarVisibility(visibility: Int) {
    // Does nothing when the fragment is detached or the activity has no R.id.toolbar.
    activity?.findViewById<View>(R.id.toolbar)?.visibility = visibility
}

/** Opens the dialer on [phone]. */
fun Fragment.callPhone(phone: String) = startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))

/** Offers the support's and the command center's numbers, each calling when chosen. */
fun Fragment.showHelpDialog(supportPhone: String, commandCenterPhone: String, title: String, supportAvailable: Boolean) {
    // Empty numbers are dropped and duplicates merged before the support number is taken out when
    // support is off. For example, support "123", command center "123" and supportAvailable false
    // leave no items. With "" as the command center and support on, only "123" is left.
    val phones = listOf(supportPhone, commandCenterPhone).filter { it.isNotEmpty() }.distinct()
        .filter { supportAvailable || it != supportPhone }.toTypedArray()
    // The tap index maps into the same filtered array the dialog shows, so item i always calls
    // phones[i].
    ViewUtils.alertBuilder(requireContext()).setTitle(title).setItems(phones) { _, i -> callPhone(phones[i]) }.show()
}

/** The last known location when location permission is granted, else null. */
@SuppressLint("MissingPermission")
fun Fragment.requestLocation(callback: (Location?) -> Unit) {
    // Checks only fine location, so coarse-only permission also goes the request path.
    if (requireContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        LocationProvider.getInstance(requireContext()).getLastLocation(callback)
    } else {
        // Asks with request code 104, but the answer is not awaited: the callback gets null at
        // once, and the caller must ask again once permission is granted.
        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 104)
        callback(null)
    }
}

fun Fragment.hideKeyboard(view: View? = null) {
    // Falls back to the focused view, and does nothing when there is neither a view nor a focus.
    val target = view ?: activity?.currentFocus ?: return
    (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(target.windowToken, 0)
}

fun Fragment.showKeyboard(view: View) {
    view.requestFocus()
    (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, 0)
}

fun EditText.onTextChanged(action: (CharSequence) -> Unit) = addTextChangedListener(object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    // A null text reaches the action as an empty sequence; the before and after hooks are left
    // empty.
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = action(s ?: "")
    override fun afterTextChanged(s: Editable?) {}
})

@SuppressLint("SetJavaScriptEnabled")
fun WebView.initSettings() {
    // JavaScript and DOM storage are turned on together, for pages that need local storage.
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
}

/** The Intent for a link a page can't open itself (tel:, mailto:, intent:, app schemes); null for web links. */
fun resolveIntent(url: String?): Intent? {
    // A null url gives null before any parsing.
    val uri = Uri.parse(url ?: return null)
    return when (uri.scheme) {
        // A null scheme, such as a relative path, is treated like a web link and stays in the
        // page.
        null, "http", "https", "about", "javascript", "file" -> null
        "tel" -> Intent(Intent.ACTION_DIAL, uri)
        "mailto" -> Intent(Intent.ACTION_SENDTO, uri)
        "intent" -> Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
        else -> Intent(Intent.ACTION_VIEW, uri)
    }
}
