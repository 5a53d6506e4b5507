/*
 * Lists CreditCard entries as checkable rows and tracks one selection by position. isEnabled
 * decides which rows can be chosen. getView draws both the check and the enabled look from the
 * same state, so each change calls notifyDataSetChanged.
 */
package unnamed

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import com.qupworld.applecabs.R

/** Payment methods as single-choice rows; card rows are enabled with [cardEnabled], wallet rows with [walletEnabled], cash rows with [cashEnabled]. */
class PaymentMethodAdapter(
    context: Context, private val cardEnabled: Boolean, private val walletEnabled: Boolean = true, private val cashEnabled: Boolean = true
) :
    ArrayAdapter<CreditCard>(context, android.R.layout.simple_list_item_single_choice) {
    /**
     * -1 means nothing is chosen; selectedItem also gives null once the list has shrunk below the
     * stored position.
     */
    private var selected = -1
    private var price: PriceItem? = null

    val selectedItem: CreditCard? get() = if (selected in 0 until count) getItem(selected) else null

    fun selectItem(position: Int) {
        // An out-of-range or disabled position clears the choice rather than keeping the previous
        // one.
        selected = if (position in 0 until count && isEnabled(position)) position else -1
        notifyDataSetChanged()
    }

    /** The amount to pay (or the most allowed), shown on each row. */
    fun setPrice(price: PriceItem?) {
        this.price = price
        notifyDataSetChanged()
    }

    override fun areAllItemsEnabled() = false

    override fun isEnabled(position: Int): Boolean = getItem(position)!!.let {
        // Add-card rows can never be chosen; types 6 and 2 are gated by walletEnabled and
        // cashEnabled.
        it.action != CreditCard.ACTION_ADD && (it.type != CreditCard.TYPE_CARD || cardEnabled) && (it.type != 6 || walletEnabled) && (it.type != 2 || cashEnabled)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getView(position, convertView, parent) as CheckedTextView).apply {
            val item = getItem(position)!!
            // Add-card rows show a fixed label. Other rows read like "<card> · USD 12.5" once a
            // price is set, or just the card's text before that.
            text = if (item.action == CreditCard.ACTION_ADD) context.getString(R.string.add_card)
            else listOfNotNull(item.toString(), price?.let { "${it.currencyISO} ${it.value}" }).joinToString(" · ")
            isChecked = position == selected
            isEnabled = isEnabled(position)
        }
}
