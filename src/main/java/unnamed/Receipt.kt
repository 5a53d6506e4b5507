package unnamed

import android.content.Context
import com.qupworld.applecabs.R
import java.util.Locale

/** A completed ride's ticket: an empty transactionStatus means it is not paid yet. */
class Receipt {
    var bookId: String? = null
    var transactionStatus: String? = null
    var paymentStatus: String? = null
    var isPending: Boolean = false
    var canceller: String? = null
    var walletName: String? = null
    var creditInfo: CreditCard? = null
    var hideFare: Boolean = false
    var currencyISO: String? = null
    var total: Double = 0.0
    var totalCharged: Double = 0.0
    var remainingAmount: Double = 0.0
    var creditTransactionFee: Double? = null
    var tip: Double? = null
    var pointsEarned: Int = 0
    var pricingType: Int? = null
    var driverFirstOrFullName: String? = null
    var avatar: String? = null
    var fares: List<PriceItem>? = null
    var tips: List<PriceGroup>? = null

    companion object {
        /** The method paid with, e.g. "Credit *1111" or the wallet's name; a canceller is added in brackets. */
        fun format(context: Context, transactionStatus: String?, canceller: String?, walletName: String?, cardMask: String?): String =
            listOfNotNull(walletName ?: transactionStatus?.replaceFirstChar { it.titlecase(Locale.US) }, cardMask?.let { "*" + it.takeLast(4) },
                canceller?.let { context.getString(R.string.canceled_by, it) }).joinToString(" ")
    }
}

/** The ticket answer: the receipt and a wallet payment to make. */
class ReceiptResponse(var response: Receipt? = null, var payByWallet: WalletPayment? = null)

/** Preset tips, one value per currency. */
class PriceGroup(var values: ArrayList<PriceItem>? = null)

class PriceUpdate(var creditTransactionFee: Double? = null, var total: Double = 0.0)

class EmergencyContact(var id: String? = null, var name: String? = null, var phone: Phone? = null) {
    class Phone(var full: String? = null)
}

/** Posted when a booking's price or payment changed on the server. */
class BookUpdateEvent(val bookId: String?)

class RideFinishedEvent

object PriceSelector {
    /** The amount to pay in [currencyISO] among the methods' prices. */
    fun select(methods: PaymentMethods, currencyISO: String): PriceItem? = methods.prices?.firstOrNull { it.currencyISO == currencyISO }
}

class EventLogger private constructor(private val context: Context) {
    fun logEvent(name: String) = AppLogger.log("Event", "${context.packageName}: $name")

    companion object {
        fun newLogger(context: Context) = EventLogger(context)
    }
}
