/*
 * Tests CounterItemView, a row with minus and plus buttons that keeps a count between
 * CounterRules' selectionMin and selectionMax. It shows a price in tv_amount and reports each
 * click through listener. getView builds or refreshes the row, so the tests call it before
 * clicking and again after setting value.
 */
package unnamed

import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.qupworld.applecabs.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CounterItemViewTest {
    /**
     * By default the item costs USD 2.0 per unit, which the amounts below are derived from.
     */
    private fun row(rules: CounterRules, item: FormItem = FormItem(price = Price("USD", 2.0))) =
        CounterItemView(RuntimeEnvironment.getApplication(), rules, item)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun clicksCountWithinLimitsAndChargeAboveThreshold() {
        val counter = row(CounterRules(titleLabel = "Bags", selectionMin = 0, selectionMax = 2, threshold = 1))
        val clicks = mutableListOf<Int>()
        // The listener receives a pair whose second part is the new count.
        counter.listener = { clicks += it.second }
        val v = counter.getView()
        // At the minimum of 0 the minus button starts disabled.
        assertFalse(v.findViewById<View>(R.id.tv_decrease).isEnabled)
        v.findViewById<View>(R.id.tv_increase).performClick()
        // With threshold 1, a count of 1 is free: $0.00.
        assertEquals("$0.00", v.text(R.id.tv_amount))
        v.findViewById<View>(R.id.tv_increase).performClick()
        assertEquals("2", v.text(R.id.tv_value))
        // At a count of 2, one unit is above the threshold, so 1 × 2.0 gives $2.00.
        assertEquals("$2.00", v.text(R.id.tv_amount))
        // Reaching selectionMax disables plus.
        assertFalse(v.findViewById<View>(R.id.tv_increase).isEnabled)
        assertEquals(listOf(1, 2), clicks)
        assertTrue(counter.isValid())
        // from 0 to 1: minus works at max, plus at min
        val one = row(CounterRules(selectionMax = 1)).getView()
        one.findViewById<View>(R.id.tv_increase).performClick()
        assertTrue(one.findViewById<View>(R.id.tv_decrease).isEnabled)
        one.findViewById<View>(R.id.tv_decrease).performClick()
        assertTrue(one.findViewById<View>(R.id.tv_increase).isEnabled)
    }

    @Test
    fun flatFeeShowsUnitPrice() {
        val v = row(CounterRules(selectionMax = 5), FormItem(isFlatFee = true, price = Price("USD", 3.5))).getView()
        v.findViewById<View>(R.id.tv_increase).performClick()
        v.findViewById<View>(R.id.tv_increase).performClick()
        // A flat fee shows the unit price once, so two clicks still show $3.50, not $7.00.
        assertEquals("$3.50", v.text(R.id.tv_amount))
    }

    @Test
    fun toMapWritesValueByFieldType() {
        // fieldType decides the type of fieldValue: Int gives the number 3 and String gives the
        // text "4".
        val asInt = row(CounterRules(fieldType = "Int"), FormItem(fieldKey = "k", value = 3)).also { it.getView() }
        assertEquals(3, asInt.toMap()["fieldValue"])
        val asText = row(CounterRules(fieldType = "String"), FormItem(value = "4")).also { it.getView() }
        assertEquals("4", asText.toMap()["fieldValue"])
        // For any other type, and with getView never called, toMap has no fieldValue key.
        assertFalse(row(CounterRules(fieldType = "Bool")).toMap().containsKey("fieldValue"))
    }

    @Test
    fun isValidNeedsCountBetweenMinAndMax() {
        val counter = row(CounterRules(selectionMin = 1, selectionMax = 3), FormItem(value = 0))
        counter.getView()
        // A count of 0 is below selectionMin 1, so the row is invalid.
        assertFalse(counter.isValid())
        // value is set as text and getView is called again to refresh the row before validity is
        // checked.
        counter.value = "2"
        counter.getView()
        assertTrue(counter.isValid())
        // no maximum: no limit, as for the plus button
        val open = row(CounterRules()).also { it.getView().findViewById<View>(R.id.tv_increase).performClick() }
        assertTrue(open.isValid())
    }
}
