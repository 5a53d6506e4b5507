package unnamed

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import org.json.JSONObject

/** Adds a card through the server; [added] gets the stored card (action 0), or null when refused. */
class AddCardViewModel @Inject constructor() : BaseViewModel() {
    val added = MutableLiveData<CreditCard?>()

    fun addCard(number: String, holder: String, expiry: String, cvv: String, gateway: String?) {
        val params = JSONObject().put("cardNumber", number).put("cardHolder", holder).put("expiredDate", expiry).put("cvv", cvv).putOpt("gateway", gateway)
        viewModelScope.launchCatchError({ added.value = api().createCreditToken(params).credit?.apply { action = 0 } }) { added.value = null }
    }
}
