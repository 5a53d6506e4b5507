package unnamed

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.qupworld.applecabs.R

// Screen helpers of the delivery bridge: views, alerts, links, payment, and the JSON forms Dart reads.

fun FragmentActivity.addFragment(fragment: Fragment, containerId: Int) = FragmentNavigator.addFragment(this, fragment, containerId)
fun Context.createBottomSheetDialog() = BottomSheetDialog(this)

private fun Activity.alert(message: String, cancelable: Boolean = true, onOk: () -> Unit = {}) = AlertDialog.Builder(this)
    .setMessage(message).setCancelable(cancelable).setPositiveButton(android.R.string.ok) { _, _ -> onOk() }.show()

fun Activity.showErrorAlert(message: String, cancelable: Boolean) = alert(message, cancelable)
fun Activity.showErrorMessage(resId: Int, cancelable: Boolean) = alert(getString(resId), cancelable)
fun Activity.showErrorDialog(resId: Int, onOk: () -> Unit = {}) = alert(getString(resId), onOk = onOk)
fun Activity.showSuccessMessage(resId: Int, cancelable: Boolean) = alert(getString(resId), cancelable)
fun Activity.showSuccess(message: String, onOk: () -> Unit) = alert(message, false, onOk)
fun Activity.showWarning(message: String, negative: Int, positive: Int, onPositive: () -> Unit) = AlertDialog.Builder(this)
    .setMessage(message).setNegativeButton(negative, null).setPositiveButton(positive) { _, _ -> onPositive() }.show()

/** An intent that opens this URL, or null when nothing on the device handles it. */
fun String.toIntent(context: Context): Intent? =
    Intent(Intent.ACTION_VIEW, Uri.parse(this)).takeIf { it.resolveActivity(context.packageManager) != null }

fun Activity.openUrl(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
/** The payment page of an order; the server reports the payment (payByWallet) when it is done. */
fun Activity.openPaymentUrl(url: String?) = openUrl(url!!)


/** This object as Dart reads it: maps, lists, strings, numbers and booleans. */
fun Any.toRaw(): Any? = Gson().run { fromJson(toJson(this@toRaw), Any::class.java) }

fun Double.toPriceItem(currencyISO: String?) = PriceItem(currencyISO, this)

/** The best promo first: the highest value. */
fun sortPromos(list: List<Promo>): List<Promo> = list.sortedByDescending { it.value ?: 0.0 }

/** A message template with the company name and support contact put in. */
fun formatTemplate(message: String?, companyName: String?, supportContact: String?): String =
    message.orEmpty().replace("{companyName}", companyName.orEmpty()).replace("{supportContact}", supportContact.orEmpty())

/** A message from the fleet's templates: its text, a link (when it has one) and an action. */
class TemplateMessageDialog(
    private val context: Context, private val template: MessageTemplate, private val detail: String,
    private val onUrl: (String) -> Unit, private val onAction: () -> Unit
) {
    fun show(): AlertDialog = AlertDialog.Builder(context).setTitle(template.title).setMessage(detail)
        .setPositiveButton(android.R.string.ok) { _, _ -> onAction() }
        .apply { template.url?.let { url -> setNeutralButton(R.string.more) { _, _ -> onUrl(url) } } }.show()
}

/** The promos of a list sheet, one selected. */
class PromoAdapter(context: Context) : android.widget.ArrayAdapter<Promo>(context, android.R.layout.simple_list_item_single_choice) {
    var selected = -1
    fun select(index: Int) { selected = index; notifyDataSetChanged() }
}

/** The dialog where a promo code is typed. */
class PromoCodeDialog(context: Context) : android.app.Dialog(context)
