package unnamed

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.squareup.otto.Subscribe
import javax.inject.Inject
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The view model Home shares with its account tab and the booking, payment and inbox screens. */
class BookPresenter @Inject constructor(private val bus: EventBus) : BaseViewModel() {
    private val promoData = PromoData()
    val bookings = MutableLiveData<List<Book>>()
    val book = MutableLiveData<Book?>()
    val payments = MutableLiveData<List<CreditCard>>()
    val inbox = MutableLiveData<List<InboxDetail>>()
    val inboxDetail = MutableLiveData<InboxDetail?>()

    init {
        bus.register(this)
    }

    fun getUserInfo(): UserInfo? = api().getUserInfo()

    // The account tab: the user, and the rows the fleet's settings allow
    fun isGuest() = getUserInfo()?.guest == true
    fun getPromoData() = promoData
    fun isEmergencyEnabled() = api().getFleetInfo()?.emergency == true
    fun canContactSupport() = api().getFleetInfo()?.supportContact == true
    fun isSupportChatEnabled() = api().getFleetInfo()?.supportChat == true
    fun getSupportEmail() = api().getFleetInfo()?.email
    fun getSupportPhone() = api().getFleetInfo()?.phone
    fun getPriceGroups() = api().getFleetInfo()?.priceGroups
    fun getMembership() = api().getFleetInfo()?.membership
    fun translate(key: String): String? = api().getFleetInfo()?.translations?.get(key)

    /** Fetches and stores the fleet's settings; [done] runs whether or not that worked. */
    fun loadFleetInfo(done: () -> Unit) = viewModelScope.launch {
        runCatching { api().loadFleetInfo() }
        done()
    }

    @Subscribe
    fun onPromoSelected(promo: Promo) {
        promoData.promo = promo
    }

    override fun onCleared() = bus.unregister(this)

    /** The fleet takes payment per booking (methods and cards) rather than cards alone. */
    fun isBookingPaymentEnabled(): Boolean = api().getFleetInfo()?.bookingPayment == true

    fun trackCampaign(campaignId: String) =
        viewModelScope.launchCatchError({ api().trackNotify(hashMapOf("campaignId" to campaignId, "action" to "open")) })

    /** The booking stored on this device, else the server's (a past booking My activity lists may not be stored). */
    fun loadBook(bookId: String?) = viewModelScope.launchCatchError({
        book.value = api().getBooking(bookId) ?: api().checkBook(hashMapOf("bookId" to bookId)).response
    }) { book.value = null }

    fun loadBookings() = viewModelScope.launchCatchError({ bookings.value = api().getListBookings(1, 20) })

    /** The stored cards, after the fleet's other methods when [withMethods]. */
    fun loadPayments(withMethods: Boolean) = viewModelScope.launchCatchError({
        api().initSocket()
        val list = api().getListCard(JSONObject())
        payments.value = (if (withMethods) list.methods.orEmpty() else emptyList()) + list.credits.orEmpty()
    })

    fun setDefaultPayment(card: CreditCard) = viewModelScope.launchCatchError({
        api().setCardDefault(JSONObject().put("type", card.type).put("localToken", card.localToken))
    })

    fun loadInbox() = viewModelScope.launchCatchError({
        api().initSocket()
        inbox.value = api().getListInbox(hashMapOf("page" to 1, "limit" to 20)).list.orEmpty()
    })

    /** Shows a message and marks it read. */
    fun openInbox(id: String) = viewModelScope.launchCatchError({
        inboxDetail.value = api().getInboxDetail(id)
        api().readInbox(JSONObject().put("id", id))
        inbox.value = inbox.value?.onEach { if (it.id == id) it.read = true }
    })

    /** An order that waits for payment: a card confirmation (clientSecret) or a payment page (redirectUrl). */
    class Result(val clientSecret: String?, val redirectUrl: String?)
}
