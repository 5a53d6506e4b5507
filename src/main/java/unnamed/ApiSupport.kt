package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

/** A server error answer: the HTTP code and the `error` field of its JSON body. */
class ApiException(val code: Int, val error: String) : Exception(error) {
    companion object {
        /** The ApiException the body names, or the HttpException itself when the body has no `error`. */
        fun from(e: HttpException): Exception = try {
            ApiException(e.code(), JSONObject(e.response()?.errorBody()?.string().orEmpty()).getString("error"))
        } catch (x: Exception) {
            e
        }
    }
}

class Resource<out T>(val data: T?) {
    companion object {
        fun <T> success(data: T?) = Resource(data)
    }
}

/** Runs block on scope; onSuccess gets its result, a failure is dropped. */
fun <T> launchRequest(scope: CoroutineScope, block: suspend () -> T, onSuccess: (T) -> Unit = {}): Job =
    scope.launch { runCatching { block() }.onSuccess(onSuccess) }

/** This app's OAuth client: one client id per fleet, and its default secret when none is stored. */
object ClientCredentials {
    fun getClientId(fleetId: String?) = "pax-android-${fleetId.orEmpty()}"
    fun getDefaultClientSecret(clientId: String) = "$clientId-secret"
    fun buildMapProviderParams(provider: Map<String, Any?>?): JSONObject = JSONObject(provider ?: emptyMap<String, Any?>())
}
