/*
 * The signed-in user's profile as the server sends it, with nullable fields throughout.
 * getUserLogin builds the register JSON from the stored ids, device token and imei plus the
 * device's language, and adds a social object only when provider is set. The imei goes under the
 * key "ime". org.json's put removes a key whose value is null, so null fields are left out of the
 * request.
 */
package unnamed

import android.content.Context
import org.json.JSONObject

class UserInfo {
    var userId: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var email: String? = null
    var rank: Int? = null
    var supportId: String? = null
    var avatar: String? = null
    var guest: Boolean? = null
    var fleetId: String? = null
    var deviceToken: String? = null
    var imei: String? = null
    var provider: String? = null
    var socialUserId: String? = null
    var phoneFormat: Phone? = null
    /**
     * Kept untyped, so the stored object is whatever the parser produced.
     */
    var voipAccount: Any? = null
    var referral: Any? = null
    var referralHistory: Any? = null
    var smsMarketing: Boolean? = null
    var paymentMethods: List<CreditCard>? = null

    /** The register request that signs this user in again. */
    fun getUserLogin(context: Context): JSONObject = JSONObject().put("userId", userId).put("fleetId", fleetId)
        .put("deviceToken", deviceToken).put("ime", imei).put("language", context.resources.configuration.locale.language)
        .apply { if (!provider.isNullOrEmpty()) put("social", JSONObject().put("provider", provider).put("userId", socialUserId)) }

    /**
     * The number and the country are kept apart; nothing here joins or checks them.
     */
    class Phone {
        var number: String? = null
        var country: String? = null
    }
}
