/*
 * Backs the ride receipt screen. Coroutines on viewModelScope call api() and push results into
 * private LiveData, exposed read-only through getters. bookId must be set before the getters that
 * read the booking, receipt or price groups, since they look it up on each call. Fleet flags are
 * read afresh from the stored fleet info every time. On failure most requests post a fallback: an
 * empty ReceiptResponse, a TipResponse or null.
 */
package unnamed

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import javax.inject.Inject
import kotlinx.coroutines.cancelChildren
import org.json.JSONArray
import org.json.JSONObject

/** The ride receipt's view model: the ticket, payment methods, contacts and wallet from the server; sends the method change, rating and tip. */
class PaymentCompletedPresenter @Inject constructor() : BaseViewModel() {
    var bookId: String? = null
    private val paymentMethods = MutableLiveData<PaymentMethods?>()
    private val receiptResponse = MutableLiveData<ReceiptResponse?>()
    private val tipResponse = MutableLiveData<TipResponse?>()
    private val priceUpdates = MutableLiveData<PriceUpdate?>()
    private val contacts = MutableLiveData<List<EmergencyContact>?>()
    private val paymentResult = MutableLiveData<Boolean>()
    private var walletInfo: WalletInfo? = null
    /**
     * Defaults are zero stars for both, no comment and no book id; saveRatings overwrites all four
     * slots together.
     */
    private val ratings = arrayOf<String?>("0", "0", "", "")

    fun getPaymentMethods(): LiveData<PaymentMethods?> = paymentMethods
    fun getReceiptResponse(): LiveData<ReceiptResponse?> = receiptResponse
    fun getTipResponse(): LiveData<TipResponse?> = tipResponse
    fun getPriceUpdates(): LiveData<PriceUpdate?> = priceUpdates
    fun getContacts(): LiveData<List<EmergencyContact>?> = contacts
    fun getPaymentResult(): LiveData<Boolean> = paymentResult

    fun getBook(bookId: String?): Book? = api().getBooking(bookId)
    /**
     * Gives the cached receipt only when it belongs to the asked booking, else null.
     */
    fun getReceipt(bookId: String?): Receipt? = receiptResponse.value?.response?.takeIf { it.bookId == bookId }
    fun getWalletInfo() = walletInfo
    fun getAvatarBase() = api().getImagesUrl()
    fun getDriverPhone(): String? = getBook(bookId)?.driverPhone
    fun getVehiclePhone(): String? = getBook(bookId)?.vhcPhone
    fun hasPickup() = getBook(bookId)?.pickup?.geo != null
    /**
     * Returns the credits from the last setPickup answer, or an empty list before one arrives.
     */
    fun getPaymentMethodList(qupPricing: Boolean): List<CreditCard> = paymentMethods.value?.credits.orEmpty()
    /**
     * The add-card gateway is offered only for type "credit"; any other type gets null.
     */
    fun getPaymentGateway(type: String): PaymentMethods.AddCard? = paymentMethods.value?.addCard?.takeIf { type == "credit" }
    fun getPriceGroups(): List<PriceGroup>? = getReceipt(bookId)?.tips
    fun isDetailHidden() = getReceipt(bookId)?.hideFare == true

    // The fleet's receipt settings, from the stored fleet info
    private fun fleet() = api().getFleetInfo() ?: FleetCodeResponse()
    fun isSosEnabled() = fleet().sos == true
    fun isInAppReviewEnabled() = fleet().inAppReview == true
    fun hasVehicleRating() = fleet().vehicleRating == true
    fun isCashRemaining() = fleet().cashRemaining == true
    fun shouldShowDetail() = fleet().fareDetail == true
    fun isCardPaymentAllowed() = fleet().paymentByCard == true
    fun isWalletPaymentAllowed() = fleet().wallet == true
    fun isCardPaymentAllowedForTraveler() = fleet().travelerCard == true
    fun getCommandCenterNumber() = fleet().commandCenterPhone.orEmpty()
    fun getSupportPhone() = fleet().phone.orEmpty()
    /**
     * True just when the number is non-empty, so a null phone counts as missing.
     */
    fun isCommandCenterAvailable() = getCommandCenterNumber().isNotEmpty()
    fun isSupportAvailable() = getSupportPhone().isNotEmpty()
    fun getPhoneNumbers(): List<String> = listOf(getSupportPhone())

    /** Slots: driver stars, vehicle stars, comment, book id. */
    fun getRatingsArray() = ratings

    fun saveRatings(driver: Int, vehicle: Int, comment: String, bookId: String) {
        ratings[0] = driver.toString(); ratings[1] = vehicle.toString(); ratings[2] = comment; ratings[3] = bookId
    }

    /** Loads the ticket (the wallet first: it decides the tip); a failure gives an answer without receipt. */
    fun markPaymentPending(bookId: String) = viewModelScope.launchCatchError({
        // The wallet is fetched once and reused after that. If fetching it throws, the ticket is
        // skipped too and the fallback posts.
        walletInfo = walletInfo ?: api().getWalletInfo()
        receiptResponse.value = api().getTicket(bookId)
    }) { receiptResponse.value = ReceiptResponse() }

    fun loadPaymentData() {
        // Contacts and the wallet refresh run as separate coroutines, so one failing does not stop
        // the other.
        viewModelScope.launchCatchError({ contacts.value = api().getContacts().list })
        refreshWallet()
    }

    fun refreshWallet() = viewModelScope.launchCatchError({ walletInfo = api().getWalletInfo() })

    /** Asks for the methods the booking may change to, from the pickup; a failure gives none. */
    fun setPickup(pickup: LatLng?) {
        // Coordinates go in as [longitude, latitude]; putOpt leaves geo out when there is no
        // pickup.
        val params = JSONObject().put("bookId", bookId).putOpt("geo", pickup?.let { JSONArray(listOf(it.longitude, it.latitude)) })
        viewModelScope.launchCatchError({ paymentMethods.value = api().changePaymentMethod(params) }) { paymentMethods.value = null }
    }

    /** Changes the booking's method, then reads the ticket's new price. */
    fun sendPayment(bookId: String, paymentType: Any, card: CreditCard?, walletInstalled: Boolean) {
        // putOpt drops localToken and gateway when no card is given.
        val params = JSONObject().put("bookId", bookId).put("paymentType", paymentType).putOpt("localToken", card?.localToken)
            .putOpt("gateway", card?.gateway).put("walletAppInstalled", walletInstalled)
        viewModelScope.launchCatchError({
            api().changePaymentMethod(params)
            // The stored booking is updated to match. A paymentType that is not an Int is saved as
            // null.
            getBook(bookId)?.let { it.paymentType = paymentType as? Int; it.cardMask = card?.cardMask; api().saveBooking(it) }
            val receipt = api().getTicket(bookId).response
            // A missing receipt gives a total of 0.0 and a null fee.
            priceUpdates.value = PriceUpdate(receipt?.creditTransactionFee, receipt?.total ?: 0.0)
        }) { priceUpdates.value = null }
    }

    /**
     * The generic cast is unchecked, so the same map goes on with its keys typed as non-null.
     */
    @Suppress("UNCHECKED_CAST")
    fun sendRating(data: HashMap<String?, Any?>) =
        viewModelScope.launchCatchError({ tipResponse.value = api().rating(data as HashMap<String, Any?>) }) { tipResponse.value = TipResponse() }

    /** Leaves the paid receipt without rating. */
    fun cancelPayment(bookId: String) =
        viewModelScope.launchCatchError({ api().skipRate(bookId) }, {}).invokeOnCompletion { paymentResult.postValue(true) }

    /**
     * Removes the stored booking at once, outside any coroutine.
     */
    fun onRideCompleted(bookId: String) = api().deleteBooking(bookId)

    /** Tells the server of the SOS; the location follows with updateLocation. */
    fun prepareLocation(bookId: String) = viewModelScope.launchCatchError({ api().sos(JSONObject().put("bookId", bookId)) })

    /**
     * Same [longitude, latitude] order as setPickup.
     */
    fun updateLocation(location: LatLng, bookId: String) = viewModelScope.launchCatchError({
        api().updateShareLocation(JSONObject().put("bookId", bookId).put("geo", JSONArray(listOf(location.longitude, location.latitude))))
    })

    /**
     * Cancels the running requests but leaves the scope usable for new ones.
     */
    fun release() = viewModelScope.coroutineContext.cancelChildren()
}
