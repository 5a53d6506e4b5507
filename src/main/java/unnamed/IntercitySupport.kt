package unnamed

import android.content.Context
import android.view.View
import androidx.lifecycle.MutableLiveData
import com.qupworld.applecabs.R
import org.json.JSONArray
import org.json.JSONObject
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

typealias Disposable = io.reactivex.disposables.Disposable
typealias ViewIds = R.id

/** LiveData for one-off events; call() sends null. */
class SingleLiveEvent<T> : MutableLiveData<T>() {
    fun call() {
        value = null
    }
}

object DateUtils {
    private fun formatter(pattern: String, zone: String? = null) =
        SimpleDateFormat(pattern, Locale.US).apply { zone?.let { timeZone = TimeZone.getTimeZone(it) } }

    fun format(date: Date): String = formatter("yyyy-MM-dd HH:mm").format(date)
    fun formatUtc(date: Date): String = formatter("yyyy-MM-dd'T'HH:mm:ss'Z'", "UTC").format(date)
    fun parse(date: String): Date = formatter("yyyy-MM-dd").parse(date)!!
    fun formatDateTime(date: Date): String = formatter("yyyy-MM-dd HH:mm").format(date)
    fun parseDateTime(date: String): Date = formatter("yyyy-MM-dd HH:mm").parse(date)!!
    fun parseDateTimeInZone(date: String, zone: String?): Date = formatter("yyyy-MM-dd HH:mm", zone).parse(date)!!
    fun formatTime(date: Date, is24Hour: Boolean, zone: String?): String = formatter(if (is24Hour) "HH:mm" else "h:mm a", zone).format(date)
}

object DateFormatter {
    private fun text(pattern: String, date: Date) = SimpleDateFormat(pattern, Locale.getDefault()).format(date)
    fun getMonthText(date: Date): String = text("MMMM", date)
    fun getYearText(date: Date): String = text("yyyy", date)
    fun getDateText(date: Date): String = text("d", date)
    fun getDayText(date: Date): String = text("EEE", date)
}

object NumberUtils {
    fun formatNumber(value: Double?): String = DecimalFormat("#.##").format(value ?: 0.0)
}

object ViewHelper {
    fun setElevation(view: View, elevation: Float) {
        view.elevation = elevation
    }
}

object WalletChecker {
    private fun installed(context: Context, pkg: String) =
        runCatching { context.packageManager.getPackageInfo(pkg, 0) }.isSuccess

    fun isPaytmInstalled(context: Context) = installed(context, "net.one97.paytm")
    fun isVippsInstalled(context: Context) = installed(context, "no.dnb.vipps")
}

/** Request parameters shared by several calls. */
object ApiMaps {
    fun outstandingReceiptParams(currency: String): HashMap<String, Any?> = hashMapOf("currencyISO" to currency)

    fun promoCheckParams(fleetId: String?, promoCode: String, pickupTime: String, geo: DoubleArray, city: String?, bookType: Int,
                         paymentType: Int, etaFare: Double?, gateway: String?): JSONObject = JSONObject()
        .put("fleetId", fleetId).put("promoCode", promoCode).put("pickupTime", pickupTime)
        .put("geo", JSONArray(geo.toList())).put("city", city).put("bookType", bookType)
        .put("paymentType", paymentType).put("etaFare", etaFare).put("gateway", gateway)
}

/** A stored payment method: type 2 is a saved card. */
class CreditCard(var type: Int? = null, var name: String? = null, var localToken: String? = null, var crossToken: String? = null,
                 var gateway: String? = null, var isCrossZone: Boolean = false) {
    companion object {
        fun findDefault(rideSharing: Boolean, default: CreditCard?, types: List<Int>): CreditCard? = default?.takeIf { it.type in types }
        fun filterCards(rideSharing: Boolean, cards: MutableList<CreditCard>, types: List<Int>) = cards.retainAll { it.type in types }
        fun fillBookPayment(card: CreditCard, book: Book) {
            book.paymentType = card.type
            book.creditTokenId = card.localToken ?: card.crossToken
            book.gateway = card.gateway
        }
    }
}
