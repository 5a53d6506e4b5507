package unnamed

import java.util.Currency
import java.util.Locale

object CurrencyFormatter {
    /** The currency's symbol (the ISO code itself when unknown) before the amount with two decimals. */
    fun format(iso: String?, value: Double): String {
        val symbol = iso?.let { runCatching { Currency.getInstance(it).getSymbol(Locale.US) }.getOrDefault(it) } ?: ""
        return symbol + String.format(Locale.US, "%,.2f", value)
    }

    fun formatValue(value: Double): String = String.format(Locale.US, "%,.2f", value)

    fun getCurrency(iso: String?): Currency = runCatching { Currency.getInstance(iso) }.getOrDefault(Currency.getInstance(Locale.US))
}
