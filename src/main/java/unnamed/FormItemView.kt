package unnamed

import android.view.View

/**
 * One row of a form built from a FormItem: the row makes its view, checks its value and gives
 * the value back as a map.
 */
abstract class FormItemView(val item: FormItem) {
    var value: Any? = item.value
    var listener: ((Pair<ButtonAction, Int>) -> Unit)? = null

    open fun toMap(): HashMap<String, Any> = hashMapOf("fieldKey" to item.fieldKey)

    abstract fun getView(): View

    abstract fun isValid(): Boolean

    protected fun setOnClick(view: View, action: () -> Unit) = view.setOnClick(action)
}

data class FormItem(
    val fieldKey: String = "",
    val value: Any? = null,
    val isRequired: Boolean? = null,
    val isFlatFee: Boolean? = null,
    val price: Price? = null,
)

data class CounterRules(
    val fieldType: String? = null,
    val titleLabel: String? = null,
    val selectionMin: Int? = null,
    val selectionMax: Int? = null,
    val threshold: Int? = null,
    val showDivider: Boolean? = null,
)

data class Price(val iso: String?, val value: Double)

enum class ButtonAction { CLICK }
