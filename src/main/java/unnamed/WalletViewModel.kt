package unnamed

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.launch

/** Wallet screens: paying outstanding bookings and topping up. */
class WalletViewModel @Inject constructor() : BaseViewModel() {
    private fun <T> load(block: suspend () -> T): LiveData<T?> = MutableLiveData<T?>().also { data ->
        viewModelScope.launch { data.value = runCatching { block() }.getOrNull() }
    }

    fun payOutstanding(bookIds: List<String>) = load { api().payOutStandingReceipt(hashMapOf("bookIds" to bookIds)) }

    /** Tops up by [amount] in the currency the opening screen set (FoodViewModel.setTopupCurrency). */
    fun topup(amount: Double, walletName: String?, type: Int) =
        load { api().topup(hashMapOf("amount" to amount, "walletName" to walletName, "type" to type, "currencyISO" to api().getTopupCurrency())) }
}
