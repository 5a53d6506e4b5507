package unnamed

/** The answer to a rating with tip, from the rating call or the socket's tip_result push. */
class RatingResponse {
    var bookId: String? = null
    var returnCode: Int? = null
    var response: WalletPayment.PaymentModel? = null
    var clientSecret: String? = null
}

typealias TipResponse = RatingResponse
