package unnamed

import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

/** The one repository view models reach through api(): the server (RemoteDataSource) and the stored state (LocalDataSource). */
@Singleton
class AppRepository @Inject constructor(private val remote: RemoteDataSource, private val local: LocalDataSource) {
    fun isLoggedIn(): Boolean = local.isLoggedIn()

    fun initSocket() = remote.initSocket(local.getSocketUrl())

    fun getUserInfo(): UserInfo? = local.getUserInfo()

    // Account
    fun saveUserInfo(userInfo: UserInfo) = local.saveUserInfo(userInfo)
    fun getImagesUrl(): String? = local.getImagesUrl()
    fun getFleetInfo(): FleetInfo? = local.getSavedFleetInfo(getUserInfo()?.fleetId, "settings")
    suspend fun loadFleetInfo(): FleetInfo = getUserInfo()?.fleetId.let { fleetId ->
        remote.getFleetInfo(JSONObject().put("fleetId", fleetId)).also { local.saveFleetInfo(fleetId, "settings", it) }
    }
    suspend fun editProfile(params: JSONObject) = remote.editProfile(params)
    suspend fun getAboutSetting() = remote.getAboutSetting(hashMapOf("fleetId" to getUserInfo()?.fleetId.orEmpty(), "language" to (local.getLanguage() ?: "en")))
    suspend fun getContacts() = remote.getContacts()
    suspend fun addContact(name: String, phone: String) = remote.addContact(hashMapOf("name" to name, "phone" to phone))
    suspend fun removeContact(id: String) = remote.removeContact(hashMapOf("id" to id))
}
