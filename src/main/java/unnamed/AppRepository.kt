package unnamed

import javax.inject.Inject
import javax.inject.Singleton

/** The one repository view models reach through api(): the server (RemoteDataSource) and the stored state (LocalDataSource). */
@Singleton
class AppRepository @Inject constructor(private val remote: RemoteDataSource, private val local: LocalDataSource) {
    fun isLoggedIn(): Boolean = local.isLoggedIn()

    fun initSocket() = remote.initSocket(local.getSocketUrl())

    fun getUserInfo(): UserInfo? = local.getUserInfo()

    suspend fun getPointInfo(): PointInfo = remote.getPointInfo()

    suspend fun getPointHistory(page: Int, pageSize: Int): PointHistory = remote.getPointHistory(page, pageSize, null)

    suspend fun listPromos(): PromoList = remote.also { initSocket() }.listPromos()

    suspend fun searchPromo(code: String): List<Promo> = remote.searchPromo(code)

    /** Tells the server a notification of [campaignId] was opened. */
    suspend fun trackNotify(campaignId: String): Any = remote.trackNotify(HashMap<String, Any?>(local.getUserIds() + ("campaignId" to campaignId)))

    fun getReferral(): ReferralModel.Referral? = local.getReferral()

    /** Sets the user's referral code; the server's referral is stored. */
    suspend fun editReferralCode(code: String): ReferralModel.Referral? =
        remote.editReferralCode(hashMapOf("referralCode" to code)).response?.also { local.saveReferral(it) }

    suspend fun getReferralHistory(): ReferralHistory = remote.getReferralHistoryNew(HashMap<String, Any>(local.getUserIds().mapValues { it.value.orEmpty() }))
}
