/*
 * Small shared helpers: a LiveData for one-off events, locale-aware date and number text, view
 * elevation, and builders for request parameters.
 */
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

/** LiveData for one-off events; call() sends null. */
class SingleLiveEvent<T> : MutableLiveData<T>() {
    fun call() {
        value = null
    }
}


object DateFormatter {
    /**
     * Creates a new formatter in the device locale on each call, so no SimpleDateFormat instance
     * is shared between threads.
     */
    private fun text(pattern: String, date: Date) = SimpleDateFormat(pattern, Locale.getDefault()).format(date)
    fun getMonthText(date: Date): String = text("MMMM", date)
    fun getYearText(date: Date): String = text("yyyy", date)
    fun getDateText(date: Date): String = text("d", date)
    fun getDayText(date: Date): String = text("EEE", date)
}

object NumberUtils {
    /**
     * Up to two decimals without trailing zeros: 25.0 gives 25, 3.456 gives 3.46 and null gives 0.
     */
    fun formatNumber(value: Double?): String = DecimalFormat("#.##").format(value ?: 0.0)
}

object ViewHelper {
    fun setElevation(view: View, elevation: Float) {
        view.elevation = elevation
    }
}


/** Request parameters shared by several calls. */
object ApiMaps {
    fun outstandingReceiptParams(currency: String): HashMap<String, Any?> = hashMapOf("currencyISO" to currency)

    /**
     * org.json drops a key whose value is null, so a missing fleet, city, fare or gateway is left
     * out rather than sent as null.
     */
    fun promoCheckParams(fleetId: String?, promoCode: String, pickupTime: String, geo: DoubleArray, city: String?, bookType: Int,
                         paymentType: Int, etaFare: Double?, gateway: String?): JSONObject = JSONObject()
        .put("fleetId", fleetId).put("promoCode", promoCode).put("pickupTime", pickupTime)
        .put("geo", JSONArray(geo.toList())).put("city", city).put("bookType", bookType)
        .put("paymentType", paymentType).put("etaFare", etaFare).put("gateway", gateway)
}

