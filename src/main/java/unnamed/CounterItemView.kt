/*
 * Renders one counter form field as a row with minus and plus buttons and reports its count.
 * getView seeds the count from the item's stored value. Each click then moves the count by one,
 * refreshes the buttons, the price line and the shown number, and notifies the listener. toMap and
 * isValid read the same count. The bounds come from the rules, with 0 and Int.MAX_VALUE used when
 * they are missing.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.qupworld.applecabs.R

class CounterItemView(private val context: Context, val rules: CounterRules, item: FormItem) : FormItemView(item) {
    /**
     * Lives on this object, not the row, so it outlasts any one view; getView overwrites it only
     * when value is an Int or a String.
     */
    private var count = 0
    /**
     * Read once from the item at construction.
     */
    val price: Price? = item.price
    override fun toMap(): HashMap<String, Any> {
        val map = super.toMap()
        // Other field types add no fieldValue here.
        when(rules.fieldType) {
            "Int" -> map["fieldValue"] = count
            "String" -> map["fieldValue"] = count.toString()
        }
        return map
    }

    @SuppressLint("InflateParams")
    override fun getView(): View {
            val v = LayoutInflater.from(context).inflate(R.layout.counter_row, null, false)
            v.findViewById<TextView>(R.id.tv_label).text = if (item.isRequired == true) HtmlCompat.fromHtml(
                context.getString(R.string.format_required, rules.titleLabel), HtmlCompat.FROM_HTML_MODE_LEGACY
            ) else rules.titleLabel
            v.findViewById<TextView>(R.id.tv_label).maxLines = 1
            // A String value that is not a number makes toInt throw NumberFormatException.
            count = when (value) {
                is Int -> value as Int
                is String -> (value as String).toInt()
                else -> count
            }
            v.findViewById<TextView>(R.id.tv_label).ellipsize = TextUtils.TruncateAt.END
            v.findViewById<TextView>(R.id.tv_value).text = count.toString()
            val min = rules.selectionMin ?: 0
            val max = rules.selectionMax ?: Int.MAX_VALUE
            // Each click updates count first, then rewrites the price and value text from it, and
            // sends the new count as a CLICK pair to the listener.
            setOnClick(v.findViewById(R.id.tv_decrease)) {
                count -= 1
                applyButtonStates(
                    v.findViewById(R.id.tv_decrease),
                    v.findViewById(R.id.tv_increase),
                    count,
                    min,
                    max
                )
                price?.let {
                    v.findViewById<TextView>(R.id.tv_amount).text =
                        formatTotal(count, rules.threshold, it)
                }
                v.findViewById<TextView>(R.id.tv_value).text = count.toString()
                listener?.invoke(ButtonAction.CLICK to count)
            }
            setOnClick(v.findViewById(R.id.tv_increase)) {
                count += 1
                applyButtonStates(
                    v.findViewById(R.id.tv_decrease),
                    v.findViewById(R.id.tv_increase),
                    count,
                    min,
                    max
                )
                price?.let {
                    v.findViewById<TextView>(R.id.tv_amount).text =
                        formatTotal(count, rules.threshold, it)
                }
                v.findViewById<TextView>(R.id.tv_value).text = count.toString()
                listener?.invoke(ButtonAction.CLICK to count)
            }
            // Sets the state before any click: with min 0 and a stored value of 0, minus starts
            // disabled.
            applyButtonStates(
                v.findViewById(R.id.tv_decrease),
                v.findViewById(R.id.tv_increase),
                count,
                min,
                max
            )
            price?.let {
                v.findViewById<TextView>(R.id.tv_amount).text =
                    formatTotal(count, rules.threshold, it)
            }
            // A null showDivider hides the divider, like false.
            if (rules.showDivider == true) {
                v.findViewById<View>(R.id.view_divider).visibility = View.VISIBLE
            } else {
                v.findViewById<View>(R.id.view_divider).visibility = View.GONE
            }
            return v
    }

    override fun isValid(): Boolean {
        val min = rules.selectionMin ?: 0
        val max = rules.selectionMax ?: Int.MAX_VALUE
        // Both bounds are inclusive: with min 1 and max 3, counts 1 to 3 pass and 0 fails.
        return min <= count && count <= max
    }

    /**
     * A disabled button is also drawn at half alpha. Minus works above min, plus below max.
     */
    private fun applyButtonStates(
        decrease: TextView,
        increase: TextView,
        count: Int,
        min: Int,
        max: Int
    ) {
        // When min equals max, both buttons end up disabled.
        when {
            count <= min -> {
                decrease.isEnabled = false
                decrease.alpha = 0.5f
            }
            else -> {
                decrease.isEnabled = true
                decrease.alpha = 1f
            }
        }
        when {
            count >= max -> {
                increase.isEnabled = false
                increase.alpha = 0.5f
            }
            else -> {
                increase.isEnabled = true
                increase.alpha = 1f
            }
        }
    }

    private fun formatTotal(count: Int, threshold: Int?, price: Price): String {
        // A flat fee shows the whole price whatever the count, even at 0.
        return if (item.isFlatFee == true) {
            CurrencyFormatter.format(price.iso, price.value)
        } else {
            // only the units above the threshold are charged
            val total = (count - (threshold ?: 0)).takeIf { it > 0 }?.let { it * price.value } ?: 0.0
            CurrencyFormatter.format(price.iso, total)
        }
    }
}
