package unnamed

import javax.inject.Inject

/** The view model Home shares with its account tab and the booking, payment and inbox screens. */
class BookPresenter @Inject constructor() : BaseViewModel() {
    fun getUserInfo(): UserInfo? = api().getUserInfo()

    /** An order that waits for payment: a card confirmation (clientSecret) or a payment page (redirectUrl). */
    class Result(val clientSecret: String?, val redirectUrl: String?)
}
