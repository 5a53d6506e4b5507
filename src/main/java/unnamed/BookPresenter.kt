package unnamed

import androidx.lifecycle.viewModelScope
import com.squareup.otto.Subscribe
import javax.inject.Inject
import kotlinx.coroutines.launch

/** The view model Home shares with its account tab and the booking, payment and inbox screens. */
class BookPresenter @Inject constructor(private val bus: EventBus) : BaseViewModel() {
    private val promoData = PromoData()

    init {
        bus.register(this)
    }

    fun getUserInfo(): UserInfo? = api().getUserInfo()

    // The account tab: the user, and the rows the fleet's settings allow
    fun isGuest() = getUserInfo()?.guest == true
    fun getImageBaseUrl(): String? = api().getImagesUrl()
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
}
