package unnamed

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import javax.inject.Inject
import javax.inject.Singleton

private const val HERE = "http://127.0.0.1:8080"
private const val SOCKET_HERE = "http://127.0.0.1:8081"

/** Settings and the signed-in user's data: SharedPreferences "app", objects as Gson JSON. */
@Singleton
class LocalDataSource @Inject constructor(context: Context, @PublishedApi internal val gson: Gson) {
    @PublishedApi internal val prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE)
    private val bookingsType = object : TypeToken<LinkedHashMap<String, Book>>() {}.type

    private fun <T> read(key: String, type: Class<T>): T? = gson.fromJson(prefs.getString(key, null), type)
    private fun save(key: String, value: Any?) = prefs.edit().putString(key, value?.let { gson.toJson(it) }).apply()
    private fun setting(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    // Server addresses: one setting each, pointing at this machine unless a run sets them
    fun getServerUrl(): String = prefs.getString("server_url", HERE)!!
    fun getSocketUrl(): String = prefs.getString("socket_url", SOCKET_HERE)!!
    fun getReportServerUrl(): String = prefs.getString("report_url", HERE)!!
    fun getMenuServerUrl(): String = prefs.getString("menu_url", HERE)!!
    fun getImagesUrl(): String = prefs.getString("images_url", null) ?: "${getServerUrl()}/images/"

    fun saveServerUrls(dispatch: String?, map: String?, report: String?, signup: String?, menu: String?) {
        prefs.edit().putString("socket_url", dispatch).putString("map_url", map).putString("report_url", report)
            .putString("signup_url", signup).putString("menu_url", menu).apply()
    }

    fun saveUrls(imagesUrl: String, tokenMapProvider: Map<String, Any?>?, trackUrl: String?, mapUrl: String?) {
        prefs.edit().putString("images_url", imagesUrl).putString("track_url", trackUrl).putString("map_url", mapUrl).apply()
        save("token_map_provider", tokenMapProvider)
    }

    fun isChatTooltipShown() = prefs.getBoolean("chat_tooltip", false)
    fun setChatTooltipShown() = prefs.edit().putBoolean("chat_tooltip", true).apply()
    fun saveTokenMapProvider(provider: Map<String, Any?>) = save("token_map_provider", provider)
    @Suppress("UNCHECKED_CAST")
    fun getMapProviderInfo(): Map<String, Any?>? = read("token_map_provider", Map::class.java) as Map<String, Any?>?
    fun getClientKeys(): Array<String?> = arrayOf(prefs.getString("client_id", null), prefs.getString("client_secret", null))
    fun saveToken(token: String) = setting("token", token)
    fun getToken(): String? = read("token", TokenResponse::class.java)?.accessToken

    // The signed-in user
    fun getUserInfo(): UserInfo? = read("user_info", UserInfo::class.java)
    fun getAccount(): UserInfo? = getUserInfo()
    fun saveUserInfo(userInfo: UserInfo) = save("user_info", userInfo)
    fun isLoggedIn() = prefs.contains("user_info")
    fun getUserIds(): Map<String, String?> = getUserInfo().let { mapOf("fleetId" to it?.fleetId, "userId" to it?.userId) }
    fun getPhone(): String? = getUserInfo()?.phoneFormat?.number
    fun saveReferral(referral: Any?) = save("referral", referral)
    fun getReferral(): ReferralModel.Referral? = read("referral", ReferralModel.Referral::class.java)
    fun saveReferralHistory(history: Any?) = save("referral_history", history)
    fun saveSmsMarketing(smsMarketing: Boolean?) = save("sms_marketing", smsMarketing)
    fun getRvsSetting(): RvsSetting? = read("rvs_setting", RvsSetting::class.java)
    fun saveRvsSetting(setting: RvsSetting) = save("rvs_setting", setting)
    fun getLanguage(): String? = prefs.getString("language", null)
    fun saveLanguage(language: String) = setting("language", language)
    fun getLocationMode(): Int? = read("location_mode", Int::class.java)
    fun saveLocationMode(mode: Int?) = save("location_mode", mode)

    /** Ends the session: the user's data, bookings and token go, and so do the app's notifications. */
    fun logout(context: Context) {
        prefs.edit().remove("user_info").remove("bookings").remove("token").remove("rvs_setting").apply()
        NotificationManagerCompat.from(context).cancelAll()
    }

    // Fleet info, kept per fleet and server
    fun saveFleetInfo(fleetId: String?, server: String, info: Any) = save("fleet_${fleetId}_$server", info)
    inline fun <reified T> getSavedFleetInfo(fleetId: String?, server: String): T? =
        gson.fromJson(prefs.getString("fleet_${fleetId}_$server", null), T::class.java)

    // Bookings, by id
    private fun bookings(): LinkedHashMap<String, Book> = gson.fromJson(prefs.getString("bookings", "{}"), bookingsType)
    @Synchronized private fun editBookings(change: LinkedHashMap<String, Book>.() -> Unit) = save("bookings", bookings().apply(change))

    fun getBooking(bookId: String?): Book? = bookings()[bookId]
    fun saveBooking(book: Book) = editBookings { put(book.bookId!!, book) }
    fun saveBookings(books: List<Book>) = editBookings { books.forEach { put(it.bookId!!, it) } }
    fun deleteBooking(bookId: String?) = editBookings { remove(bookId) }
    fun clearBookings() = editBookings { clear() }
    fun updateDestination(bookId: String, destination: DestinationModel) = editBookings { get(bookId)?.destination = destination }
    fun updateExtraDestinations(bookId: String, list: List<DestinationModel>) = editBookings { get(bookId)?.extraDestinations = list }
    fun updateDropOff(bookId: String?, destination: DestinationModel?) = editBookings { get(bookId)?.apply { this.destination = destination; status = 3 } }
}
