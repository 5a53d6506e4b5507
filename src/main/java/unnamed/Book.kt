package unnamed

import android.content.Context
import com.qupworld.applecabs.R

class Book {
    var bookId: String? = null
    var status: Int? = null
    var currencyISO: String? = null
    var preAuthorizedAmount: Double = 0.0
    var updateStatus: Int? = null
    var destination: DestinationModel? = null
    var extraDestinations: List<DestinationModel>? = null
    var puPoints: MutableList<DoPoint>? = null
    var doPoints: MutableList<DoPoint>? = null
    var superHelper: Boolean = false
    var isChauffeur: Boolean = false
    var pickUpTime: String? = null
    var pickup: DestinationModel? = null
    var driverName: String? = null
    var plateNumber: String? = null
    var paymentType: Int? = null
    var gateway: String? = null
    var vehicleModeAndMake: String? = null
    val driverFirstOrFullName: String? get() = driverName
    var msg: String? = null
    var travelerType: Int? = null
    var dispatch3rd: Boolean = false
    var pricingType: Int? = null
    var walletName: String? = null
    var cardMask: String? = null
    var vhcPhone: String = ""
    var driverPhone: String = ""
    var bookFrom: String? = null

    companion object {
        /** Cash, card or the wallet's name, by the booking's payment type. */
        fun getPaymentLabel(context: Context, paymentType: Int?, walletName: String?, cardMask: String?): String = when (paymentType) {
            1 -> context.getString(R.string.payment_cash)
            2 -> context.getString(R.string.payment_card)
            else -> walletName.orEmpty()
        }
    }
}
