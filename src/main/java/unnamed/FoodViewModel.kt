package unnamed

import android.content.Context
import android.location.Geocoder
import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.qupworld.applecabs.R
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The delivery module's data: merchants, menus and home from the menu server; ETA, orders, promos and payments from the back end. */
class FoodViewModel @Inject constructor(repository: AppRepository) : BaseViewModel() {
    /** The fleet's delivery settings, once loaded. */
    val settings = MutableLiveData<DeliverySetting>()
    private val bookEvents = MutableLiveData<BookEvent>()
    private var selected: CreditCard? = null
    private var saved: CreditCard? = null
    private var pendingBook: Book? = null

    init {
        this.repository = repository
        loadSettings()
    }

    /** Loads the delivery settings, and with them the payment methods, into [settings]. */
    fun loadSettings(): LiveData<DeliverySetting?> = load { api().deliverySetting() }.apply { observeForever { if (it != null) settings.value = it } }

    /** Runs [block] and gives its result, or null when it fails. */
    private fun <T> load(block: suspend () -> T?): LiveData<T?> = MutableLiveData<T?>().also { data ->
        viewModelScope.launch { data.value = runCatching { block() }.onFailure { it.printStackTrace() }.getOrNull() }
    }

    private fun setting() = settings.value ?: DeliverySetting()

    fun bookEvents(): LiveData<BookEvent> = bookEvents
    fun currency() = setting().currencyISO
    fun timeZone() = setting().timeZone
    fun unitDistance() = setting().unitDistance
    fun companyName() = setting().companyName
    fun supportContact() = setting().supportContact
    fun addressFormat() = setting().addressFormat
    fun is24HourFormat() = setting().is24Hour == true
    fun maxBookingDays() = setting().maxBookingDays ?: 0L
    fun imageBaseUrl() = setting().imagesUrl.orEmpty()
    fun foodFlags() = setting().food
    fun deliveryFlags() = setting().delivery
    fun limitItemValue() = setting().limitItem?.also { it.currencyISO = currency() }
    fun isLimitItemEnabled() = setting().limitItem?.enable == true
    fun shouldAutoApplyReferral() = setting().autoApplyReferral == true
    fun messageTemplate(name: String) = setting().templates?.firstOrNull { it.name == name }
    fun paymentSettings() = setting().payment ?: DeliverySetting.PaymentSetting()
    fun paymentGateway(name: String) = paymentSettings().gateways?.get(name)
    fun showCash() = paymentSettings().cash == true
    fun showCreditCard() = paymentSettings().creditCard == true
    fun canAddCard() = paymentSettings().addCard == true
    fun canTopupWallet() = paymentSettings().topupWallet == true
    fun setTopupCurrency(currency: String?) = api().setTopupCurrency(currency)
    fun paymentMethods(): List<CreditCard> = setting().paymentMethods.orEmpty()
    fun defaultPaymentMethod() = saved ?: paymentMethods().firstOrNull()
    fun savePaymentMethod(card: CreditCard) { saved = card }
    fun setSelectedPaymentMethod(card: CreditCard?) { selected = card }
    fun currentPaymentMethod() = selected
    fun stopLoading() = hideProgress()

    @Suppress("UNCHECKED_CAST")
    private fun queries(map: Map<*, *>, vararg extra: Pair<String, Any?>): HashMap<String, Any> =
        HashMap((map as Map<String, Any?>) + extra).filterValues { it != null } as HashMap<String, Any>

    fun loadMerchant(id: Any?): LiveData<Any?> = load<Any> { api().getMerchantDetail(id!!, currency().orEmpty()) }
    fun loadMerchants(params: HashMap<*, *>, jobType: String): LiveData<Any?> =
        load<Any> { api().getMerchants(queries(params, "jobType" to jobType, "currencyISO" to currency())) }
    fun loadAttributes(params: HashMap<*, *>, jobType: String): LiveData<Any?> = load<Any> { api().getAttributes(queries(params, "jobType" to jobType)) }
    fun loadMenu(id: Any): LiveData<HashMap<*, *>?> = load<HashMap<*, *>> { api().getMenuFeed(id.toString(), currency().orEmpty()) }
    fun loadHome(jobType: String): LiveData<Any?> = load<Any> { api().getHomeComponent(jobType, currency().orEmpty()) }
    fun loadHomeMerchants(params: HashMap<String, Any?>, location: Location?): LiveData<HashMap<*, *>?> =
        load<HashMap<*, *>> { api().getHomeMerchants(queries(params, "lat" to location?.latitude, "lng" to location?.longitude)) }

    /** The ETA and fee from the merchant to the address Dart sends ({merchantId, lat, lng}). */
    fun loadEta(context: Context, arguments: Any?, jobType: String): LiveData<EtaResponse?> =
        load<EtaResponse> { (arguments as? Map<*, *>)?.let { api().getETADelivery(queries(it, "jobType" to jobType)) } }

    fun reverseGeocode(latLng: LatLng, context: Context): LiveData<DestinationModel?> = load {
        withContext(Dispatchers.IO) {
            Geocoder(context).getFromLocation(latLng.latitude, latLng.longitude, 1)?.firstOrNull()?.let {
                DestinationModel(it.featureName, it.getAddressLine(0), null, doubleArrayOf(latLng.longitude, latLng.latitude))
            }
        }
    }

    /** The order Dart sends, with this job type and the selected payment method; the answer is a BookEvent, a payment to confirm (BookPresenter.Result), an error code or a message. */
    fun createOrder(context: Context, arguments: Any, jobType: String): LiveData<Any?> = load<Any> {
        showProgress()
        val params = JSONObject(arguments as Map<*, *>).put("jobType", jobType).put("paymentType", selected?.type)
            .put("userId", api().getUserInfo()?.userId)
        val response = runCatching { api().sendSocketRq(params) }.getOrNull()
        hideProgress()
        if (response == null) return@load context.getString(R.string.error_connection)
        val book = response.response
        when {
            response.returnCode != 1 -> response.returnCode
            !response.clientSecret.isNullOrEmpty() || !response.redirectUrl.isNullOrEmpty() -> {
                pendingBook = book
                book?.let { api().saveBooking(it) }
                BookPresenter.Result(response.clientSecret, response.redirectUrl)
            }
            else -> book?.let { api().saveBooking(it); BookEvent(it) }
        }
    }

    /** A confirmed card payment completes the order that waited for it. */
    fun handleStripeSuccess() {
        pendingBook?.let { bookEvents.value = BookEvent(it) }
    }

    /** A wallet payment reported by the server: the order it paid, or its error. */
    fun handleWalletEvent(context: Context, event: WalletEvent): LiveData<Any?> = load<Any> {
        val payment = event.payment
        if (payment.returnCode == 1) api().getBooking(payment.bookId)?.let { BookEvent(it) } else payment.message ?: payment.returnCode
    }

    fun loadOutstandingPayments(): LiveData<PaymentsResponse?> =
        load { PaymentsResponse(api().getListOutStandingReceipt(hashMapOf("userId" to api().getUserInfo()?.userId))) }

    fun loadPromotions(): LiveData<PromoList?> = load { api().listPromos() }

    /** The promo queries of the order Dart sends ([{merchantId, total}]); null without an order. */
    fun buildPromoQueries(data: Any?, jobType: String): JSONObject? =
        ((data as? List<*>)?.firstOrNull() as? Map<*, *>)?.let { JSONObject(it).put("jobType", jobType) }

    /** Checks [promo] for the order in [data]: the check's name and its answer (message resource for a refusal). */
    fun validatePromo(promo: Promo, data: Any?, jobType: String): LiveData<Pair<String, ValidateResponse?>?> = load<Pair<String, ValidateResponse?>> {
        val params = (buildPromoQueries(data, jobType) ?: JSONObject().put("jobType", jobType)).put("promoCode", promo.promotionCode)
        val code = api().checkPromotionCode(params).returnCode ?: 0
        "checkPromotionCode" to ValidateResponse(code, if (code == 3) R.string.promo_invalid else R.string.error_unknown)
    }
}
