package unnamed

class WalletPayment {
    class PaymentModel
}
