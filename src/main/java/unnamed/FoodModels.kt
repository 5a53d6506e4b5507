package unnamed

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/** The fleet's food and delivery settings (part of the fleet info). */
class DeliverySetting(
    var currencyISO: String? = null, var timeZone: String? = null, var companyName: String? = null, var supportContact: String? = null,
    var unitDistance: String? = null, var maxBookingDays: Long? = null, var is24Hour: Boolean? = null, var addressFormat: Int? = null,
    var imagesUrl: String? = null, var autoApplyReferral: Boolean? = null, var limitItem: LimitItem? = null,
    var food: Flags? = null, var delivery: Flags? = null, var payment: PaymentSetting? = null,
    var paymentMethods: List<CreditCard>? = null, var templates: List<MessageTemplate>? = null
) {
    data class Flags(var enable: Boolean = true, var bookNow: Boolean = true, var bookLater: Boolean = true)
    class LimitItem(var enable: Boolean? = null, var value: Double = 0.0, var currencyISO: String? = null)
    typealias Gateway = PaymentMethods.AddCard

    class PaymentSetting(
        var gateway: Gateway? = null, var gateways: Map<String, Gateway>? = null, var maxValuePayment: Double? = null,
        var cash: Boolean? = null, var creditCard: Boolean? = null, var addCard: Boolean? = null, var topupWallet: Boolean? = null
    ) {
        fun gateway() = gateway
        fun maxValuePayment() = maxValuePayment
    }
}

class MessageTemplate(var name: String? = null, var title: String? = null, var message: String? = null, var url: String? = null)

class BookEvent(val book: Book)
class LoadingEvent(val show: Boolean)
/** A wallet payment's outcome, posted when the server reports it. */
class WalletEvent(val payment: WalletPayment.PaymentModel)
class ValidateResponse(val returnCode: Int, val messageCode: Int)
class PaymentsResponse(val response: OutStandingReceipt?)

class ResponseError {
    var returnCode = 0
    var message: String? = null
    var response: Detail? = null

    class Detail(var url: String? = null)
}

object ErrorCode {
    /** The message for a server return code (type and isDelivery choose among messages of the same code). */
    fun getErrorMessage(code: Int, type: Int, isDelivery: Boolean): Int = when (code) {
        -1 -> com.qupworld.applecabs.R.string.error_connection
        else -> com.qupworld.applecabs.R.string.error_unknown
    }
}

/** Reads JSON objects as HashMap<String, Any?> (Gson's default for Map fields would be a LinkedTreeMap). */
class HashMapDeserializer : JsonDeserializer<HashMap<String, Any?>> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): HashMap<String, Any?> =
        context.deserialize(json, object : TypeToken<LinkedHashMap<String, Any?>>() {}.type)
}
