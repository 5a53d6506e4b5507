package unnamed

class WalletPayment {
    class PaymentModel(var bookId: String? = null, var returnCode: Int? = null, var message: String? = null)
}
