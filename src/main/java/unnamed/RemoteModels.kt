/*
 * Plain holders for the server's answers, grouped as account and profile, points and payment,
 * referral and promotions, booking and trip, and settings and inbox. Fields are nullable and
 * default to null, except Provider.value, so a parser fills only the keys an answer carries and
 * leaves the rest null. Nested classes give the shape of list entries and sub-objects. The
 * typealiases reuse types declared elsewhere under the names callers use. Only Promo holds logic,
 * turning its type and value into display text, and it is Serializable, so it can travel as an
 * Intent or Bundle extra.
 */
package unnamed

// Server answers RemoteDataSource returns; fields only where RemoteDataSource reads or writes them.
class Account(var provider: String? = null, var socialUserId: String? = null, var imei: String? = null, var phoneFormat: PhoneNumber? = null, var fleetId: String? = null) {
    /**
     * The wire string is lower case while the constant is named FaceBook, so compare stored
     * provider strings against value, not against name.
     */
    enum class Provider(val value: String) { FaceBook("facebook") }
}
/**
 * The number and the country are kept apart; nothing here joins or checks them.
 */
class PhoneNumber(var number: String? = null, var country: String? = null)
class TokenResponse(var accessToken: String? = null)
/**
 * Each flag is a nullable Boolean, so a missing key reads as null rather than false; test with ==
 * true where absent should mean off.
 */
class FleetCodeResponse(
    var code: Int? = null, var fleetId: String? = null, var bookingPayment: Boolean? = null, var email: String? = null, var phone: String? = null,
    var emergency: Boolean? = null, var supportContact: Boolean? = null, var supportChat: Boolean? = null, var priceGroups: PriceGroups? = null,
    var membership: Membership? = null, var translations: Map<String, String>? = null, var deliverySetting: DeliverySetting? = null,
    var intercitySetting: IntercitySetting? = null, var availableSeats: Int? = null, var airportSettings: AirportSettings? = null,
    var sos: Boolean? = null, var inAppReview: Boolean? = null, var vehicleRating: Boolean? = null, var cashRemaining: Boolean? = null, var fareDetail: Boolean? = null,
    var paymentByCard: Boolean? = null, var wallet: Boolean? = null, var travelerCard: Boolean? = null, var commandCenterPhone: String? = null
)

// Account and profile
class SocialResponse
class PhoneResponse
class EditProfileResponse
class TravelerInfo
class CompanyAvailable
class PaxGroup
/**
 * A null list and an empty list are both possible and are not told apart here.
 */
class EmergencyContacts(var list: List<EmergencyContact>? = null)
class SosPhoneNumber
class PlaceResponse
class PlacesResponse
class ShareLocationResponse
class DocumentResponse
class UnionpayResponse

// Points, wallet and payment
typealias PointInfo = Points
class PointList
/**
 * Vals rather than vars, so they are set only at construction or by a reflective parser; points
 * are Longs while total is an Int.
 */
class PointHistory(val list: List<Entry>? = null, val total: Int? = null) {
    class Entry(val points: Long? = null, val type: String? = null, val createdDate: String? = null)
}
/**
 * balance is a Double, and returnCode stays null when the answer carries none.
 */
class TopupResponse(var returnCode: Int? = null, var balance: Double? = null)
class BonusTopUp
class ValueDefault
/**
 * Four independent flags, each nullable, so an absent one is null, not false.
 */
class WalletInfo(var credit: Boolean? = null, var wallet: Boolean? = null, var vipps: Boolean? = null, var tnGeWallet: Boolean? = null)
class TransactionHistory
class ClientSecret
class CreditToken(var credit: CreditCard? = null)
class CreditTokenList
/**
 * Both lists hold CreditCard, and either can be null regardless of the other.
 */
class CardList(var credits: List<CreditCard>? = null, var methods: List<CreditCard>? = null)
class PaymentMethods(var addCard: AddCard? = null, var credits: List<CreditCard>? = null, var prices: List<PriceItem>? = null) {
    /**
     * The two public keys and the gateway come as separate nullable strings, to be read together
     * when a card is added.
     */
    class AddCard(var publicKey: String? = null, var publicKeyQUp: String? = null, var gateway: String? = null)
}
/**
 * Only a return code is read from this answer.
 */
class PayOutResponse(var returnCode: Int? = null)
typealias TicketDetail = ReceiptResponse

// Referral and promotions
class ReferralResponse(val response: ReferralModel.Referral? = null)
class ReferralEdited
class ReferralCheck
/**
 * Each entry has only a name and a creation date, kept as the server's string.
 */
class ReferralHistory(val list: List<Entry>? = null) {
    class Entry(val name: String? = null, val createdDate: String? = null)
}
class ReferralShare
class ReferUserResponse
/**
 * shortLink is null when the answer has no such key.
 */
class ShortLink(var shortLink: String? = null)
class Promo(var promotionCode: String? = null, var termAndCondition: String? = null, var type: String? = null, var value: Double? = null,
    var currencyISO: String? = null, var promoCustomerType: String? = null) : java.io.Serializable {
    /** The promo's value as shown: "10%" or an amount in its currency. */
    fun getValue(currency: String): String = if (type == "Percent") "${NumberUtils.formatNumber(value)}%" else "$currency ${NumberUtils.formatNumber(value)}"
    /**
     * Unlike getValue, a percent is cut to a whole number instead of going through
     * NumberUtils.formatNumber, so 12.7 gives "12%". An amount uses the promo's own currencyISO,
     * and a missing value is formatted as 0.0.
     */
    fun allValue(context: android.content.Context): String = if (type == "Percent") "${value?.toInt()}%" else CurrencyFormatter.format(currencyISO, value ?: 0.0)
}
/**
 * Two separate Promo lists, response and list; either may be the one filled, so callers read
 * whichever is not null.
 */
class PromoList(val response: List<Promo>? = null, var list: List<Promo>? = null)

// Booking, trip and intercity
open class EtaResponse(var distance: Double? = null, var duration: Double? = null, var fee: Double? = null, var currencyISO: String? = null,
    var returnCode: Int? = null, var response: List<FareEstimate>? = null)
class EtaMultiResponse
/**
 * Inherits every EtaResponse field and adds none, so a delivery estimate parses into the same
 * shape.
 */
class EtaDelivery : EtaResponse()
class ZoneName
class CancelAmount
class PaxEditResponse
class DestinationResponse
class NoteResponse
class TipBookResponse
class RemindRating
class ReRequestResponse
class RetryResponse
class SwitchProviderResponse
class TrackingDrv
class TrackUrl
class DrvInfo
class FleetInfo
class AirlineSchedules
typealias Location3rd = DestinationModel
class ListHistory
/**
 * time is kept as the server's string, not parsed into a date.
 */
class ChatLog(var id: String? = null, var bookId: String? = null, var msg: String? = null, var from: String? = null, var time: String? = null)
class TranslateResponse

// Settings, inbox and menu
class AboutSetting(var content: String? = null)
class BannerAd
class ConfigRemote
class FaceMaskSetting
class SocialMediaSetting
class LogLevelResponse
/**
 * A null list and an empty inbox are not told apart here.
 */
class InboxList(var list: List<InboxDetail>? = null)
/**
 * read is nullable, so an entry without the key is neither read nor unread until checked with ==
 * true or == false.
 */
class InboxDetail(var id: String? = null, var title: String? = null, var body: String? = null, var read: Boolean? = null)
class InboxUnRead
class LbResponse
class MailResponse
class MenuResponse
class MenuDetail
