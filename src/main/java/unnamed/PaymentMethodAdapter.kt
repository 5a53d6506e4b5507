package unnamed

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/** The payment methods of a sheet, one selected; a limit item is shown beside the cash entry. */
class PaymentMethodAdapter(context: Context, val showCash: Boolean, val showCreditCard: Boolean) :
    ArrayAdapter<CreditCard>(context, android.R.layout.simple_list_item_single_choice) {
    private var selected = -1
    private var limitItem: PriceItem? = null

    fun setLimitItem(item: PriceItem?) { limitItem = item }
    fun select(index: Int) { selected = index; notifyDataSetChanged() }
    fun getSelected(): CreditCard? = if (selected in 0 until count) getItem(selected) else null

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent) as TextView
        val card = getItem(position)!!
        view.text = listOfNotNull(card.cardHolder, card.cardMask, limitItem?.takeIf { card.type == 0 }?.let { CurrencyFormatter.format(it.currencyISO, it.value) }).joinToString(" ")
        return view
    }
}
