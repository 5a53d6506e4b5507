/*
 * Holds the pushes the server sends over the socket, in shapes SocketClient.on can parse a push's
 * first argument into. Most extend BookPush, so they share id, bookId, status and msg and a typed
 * info. Each subclass picks info's type, which is mostly Book and a Stop for the arrived and
 * drop-off pushes, and may add fields. The others stand alone with their own fields, or have none
 * shown.
 */
package unnamed

/** A server push: [id] is acknowledged; [info] (a Book unless said) is the booking as changed. */
open class BookPush<I> {
    var id: String? = null
    var bookId: String? = null
    var status: Int? = null
    var info: I? = null
    var msg: String? = null
}

class BookCancelResponse : BookPush<Book>() {
    var returnCode: Int? = null
}
class BookNoDriverResponse : BookPush<Book>()
class BookStopDispatchResponse : BookPush<Book>()
class BookDispatchTimeOutResponse : BookPush<Book>()
class BookDriverAcceptResponse : BookPush<Book>()
class BookStartTripResponse : BookPush<Book>()
/**
 * Here info is a Stop holding a bookId and an order, not a whole Book.
 */
class BookDriverArrivedResponse : BookPush<BookDriverArrivedResponse.Stop>() {
    class Stop {
        var bookId: String? = null
        var order: Int? = null
    }
}
/**
 * Reuses the arrived push's Stop as info and adds the destination.
 */
class BookDropOffResponse : BookPush<BookDriverArrivedResponse.Stop>() {
    var destination: DestinationModel? = null
}
class BookUpdateResponse : BookPush<Book>()
class BookCompletedResponse : BookPush<Book>()
/**
 * Not a BookPush: it has no id or status, and bookId is a non-null String beside the destination
 * and the extra destinations.
 */
class BookUpDestinationResponse {
    var bookId: String = ""
    var destination: DestinationModel? = null
    var extraDestination: List<DestinationModel>? = null
}
/**
 * code is a String here, while the returnCode fields elsewhere are Ints.
 */
class DoAnyThingResponse {
    var action: String? = null
    var code: String? = null
    var deletedBy: String? = null
    var msg: String? = null
}
class BookNewResponse : BookPush<Book>()
class BookNowShowResponse : BookPush<Book>()
class BookIncidentResponse : BookPush<Book>()
/**
 * Adds a type and a campaignId to the common push fields.
 */
class Notification : BookPush<Book>() {
    var type: String? = null
    var campaignId: String? = null
}
class UpdateLocationEvent
class ForceUpdate {
    var minRevSupport: String? = null
}
/**
 * The provider map keeps untyped values, so readers cast each entry themselves.
 */
class TokenMapResponse {
    var returnCode: Int? = null
    var tokenMapProvider: Map<String, Any?>? = null
}
class MessageReceive : BookPush<Book>()
class BookMatchedResponse : BookPush<Book>()
class TopUpTnGResponse : BookPush<Book>()
class DriverTopUpForPaxModel : BookPush<Book>()
class RequestBookResponse
class PayOutStandingResponse
/**
 * Adds a WalletPayment.PaymentModel next to the Book in info.
 */
class PayTnGModel : BookPush<Book>() {
    var response: WalletPayment.PaymentModel? = null
}
class PayOutStandingTnGResponse
class AddCardSenangpayModel
class BookDriverArrivedSenderResponse : BookPush<Book>()
class BookDriverArrivedBuyerResponse : BookPush<Book>()
class BookDriverArrivedMerchantResponse : BookPush<Book>()
class BookDriverArrivedRecipientResponse : BookPush<Book>()
class BookDriverCollectGoodsResponse : BookPush<Book>()
class BookDriverCollectedCashResponse : BookPush<Book>()
class BookDeliveredResponse : BookPush<Book>()
class AnotherAcceptEvent : BookPush<Book>()
class TripCancelResponse : BookPush<Book>()
class RemainingModel : BookPush<Book>()
class MoveToMarketResponse : BookPush<Book>()
class UpdatedBalanceResponse : BookPush<Book>()
class MerchantAcceptResponse : BookPush<Book>()
class MerchantDenyResponse : BookPush<Book>()
class PopUpModel : BookPush<Book>()
/**
 * Not a BookPush: the bookings arrive as a plain list under data.
 */
class AllBookingsResponse {
    var data: List<Book>? = null
}
/**
 * Wraps a RequestBookResponse.
 */
class ChargeIntercityEvent(val response: RequestBookResponse)
/**
 * Carries a show flag and an action, whose only constant is NOTIFY.
 */
class NotifyEvent(val show: Boolean, val action: Action) {
    enum class Action { NOTIFY }
}
