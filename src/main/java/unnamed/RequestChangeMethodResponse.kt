/*
 * Adds to the BookPush fields a return code, a client secret, a URL, a type, a deeplink flag and
 * PayTM order data.
 */
package unnamed

class RequestChangeMethodResponse : BookPush<Book>() {
    var returnCode: Int? = null
    var clientSecret: String? = null
    var url: String? = null
    var type: String? = null
    var isDeeplink: Boolean = false
    var payTM: PayTM? = null

    class PayTM(var amount: String? = null, var orderID: String? = null, var txnToken: String? = null, var mid: String? = null)
}
