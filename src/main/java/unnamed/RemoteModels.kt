package unnamed

// Server answers RemoteDataSource returns; fields only where RemoteDataSource reads or writes them.
class Account(var provider: String? = null, var socialUserId: String? = null, var imei: String? = null, var phoneFormat: PhoneNumber? = null, var fleetId: String? = null) {
    enum class Provider(val value: String) { FaceBook("facebook") }
}
class PhoneNumber(var number: String? = null, var country: String? = null)
class TokenResponse(var accessToken: String? = null)
class FleetCodeResponse(var code: Int? = null, var fleetId: String? = null, var deliverySetting: DeliverySetting? = null)

// Account and profile
class SocialResponse
class PhoneResponse
class EditProfileResponse
class TravelerInfo
class CompanyAvailable
class PaxGroup
class EmergencyContacts
class SosPhoneNumber
class PlaceResponse
class PlacesResponse
class ShareLocationResponse
class DocumentResponse
class UnionpayResponse

// Points, wallet and payment
class PointInfo
class PointList
class PointHistory
class TopupResponse(var returnCode: Int? = null, var balance: Double? = null)
class BonusTopUp
class ValueDefault
class WalletInfo
class TransactionHistory
class ClientSecret
class CreditToken
class CreditTokenList
class CardList
class PaymentMethods
class OutStandingReceipt(var listBooking: List<Book>? = null)
class PayOutResponse(var returnCode: Int? = null)
class TicketDetail

// Referral and promotions
class ReferralResponse
class ReferralEdited
class ReferralCheck
class ReferralHistory
class ReferralShare
class ReferUserResponse
class ShortLink
class Promo(var promoCode: String? = null, var type: String? = null, var value: Double? = null, var currencyISO: String? = null, var promoCustomerType: String? = null) : java.io.Serializable {
    /** The promo's value as shown: "10%" or an amount in its currency. */
    fun allValue(context: android.content.Context): String = if (type == "Percent") "${value?.toInt()}%" else CurrencyFormatter.format(currencyISO, value ?: 0.0)
}
class PromoList(var list: List<Promo>? = null)
class PromotionResponse(var returnCode: Int? = null)

// Booking, trip and intercity
open class EtaResponse(var distance: Double? = null, var duration: Double? = null, var fee: Double? = null, var currencyISO: String? = null)
class EtaMultiResponse
class EtaDelivery : EtaResponse()
class RouteInfo
class RouteSearch
class ZoneName
class BookStatus
class CancelAmount
class PaxEditResponse
class DestinationResponse
class NoteResponse
class TipBookResponse
class RemindRating
class ReRequestResponse
class RetryResponse
class RqResponse(var returnCode: Int? = null, var response: Book? = null, var clientSecret: String? = null, var redirectUrl: String? = null)
class SwitchProviderResponse
class TrackingDrv
class TrackUrl
class DrvInfo
class FleetInfo
class AirlineSchedules
class Location3rd
class ListHistory
class CompletedBooking
class ChatLog
class TranslateResponse

// Settings, inbox and menu
class AboutSetting
class BannerAd
class ConfigRemote
class FaceMaskSetting
class SocialMediaSetting
class LogLevelResponse
class InboxList
class InboxDetail
class InboxUnRead
class LbResponse
class MailResponse
class MenuResponse
class MenuDetail
