/*
 * An amount tagged with its currency code; either may be null.
 */
package unnamed

class PriceItem(var currencyISO: String? = null, var value: Double? = null)
