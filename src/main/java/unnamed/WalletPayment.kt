/*
 * Holds a payment reply: page link, booking and status fields, with the ticket it pays.
 */
package unnamed

class WalletPayment(var response: PaymentModel? = null) {
    class PaymentModel(var url: String? = null, var ticket: Ticket? = null, var bookId: String? = null, var returnCode: Int? = null, var message: String? = null)

    class Ticket(var bookId: String? = null, var currencyISO: String? = null, var total: Double = 0.0)
}
