package unnamed

// Server answers RemoteDataSource returns; fields only where RemoteDataSource reads or writes them.
class Account(var provider: String? = null, var socialUserId: String? = null, var imei: String? = null, var phoneFormat: PhoneNumber? = null, var fleetId: String? = null) {
    enum class Provider(val value: String) { FaceBook("facebook") }
}
class PhoneNumber(var number: String? = null, var country: String? = null)
class TokenResponse(var accessToken: String? = null)
class FleetCodeResponse(var code: Int? = null, var fleetId: String? = null)

// Account and profile
class SocialResponse
class PhoneResponse
class EditProfileResponse
class TravelerInfo
class CompanyAvailable
class PaxGroup
class EmergencyContacts(var contacts: List<EmergencyContact>? = null)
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
class TopupResponse
class BonusTopUp
class ValueDefault
class WalletInfo
class TransactionHistory
class ClientSecret
class CreditToken
class CreditTokenList
class CardList
class PaymentMethods
class OutStandingReceipt
class PayOutResponse
class TicketDetail

// Referral and promotions
class ReferralResponse
class ReferralEdited
class ReferralCheck
class ReferralHistory
class ReferralShare
class ReferUserResponse
class ShortLink
class Promo
class PromoList
class PromotionResponse

// Booking, trip and intercity
class EtaResponse
class EtaMultiResponse
class EtaDelivery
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
class RqResponse
class SwitchProviderResponse
class TrackingDrv
class TrackUrl
class DrvInfo
class FleetInfo(
    var email: String? = null, var phone: String? = null, var emergency: Boolean? = null, var supportContact: Boolean? = null,
    var supportChat: Boolean? = null, var priceGroups: PriceGroups? = null, var membership: Membership? = null, var translations: Map<String, String>? = null
)
class AirlineSchedules
class Location3rd
class ListHistory
class CompletedBooking
class ChatLog
class TranslateResponse

// Settings, inbox and menu
class AboutSetting(var content: String? = null)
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
