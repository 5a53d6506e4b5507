/*
 * Holds the register answer: a return code, the user's Info, setting revisions, a token map and
 * several server addresses. RvsSetting lets a caller tell whether those revisions differ from the
 * ones held before.
 */
package unnamed

/** The answer to register. */
class SocketResponse {
    /**
     * A non-null Int defaulting to 0, so an answer without the key reads as 0.
     */
    var returnCode: Int = 0
    var info: Info? = null
    var rvsSetting: RvsSetting? = null
    var imagesUrl: String? = null
    var tokenMapProvider: Map<String, Any?>? = null
    var trackUrl: String? = null
    var mapUrl: String? = null

    interface SocketListener

    /**
     * The user and server fields of the register answer; each is nullable and stays null when
     * absent.
     */
    class Info {
        var userId: String? = null
        var fleetId: String? = null
        var deviceToken: String? = null
        var imei: String? = null
        var provider: String? = null
        var phoneFormat: UserInfo.Phone? = null
        var voipAccount: Any? = null
        var social: Social? = null
        var locationMode: Int? = null
        var language: String? = null
        var dispatch: String? = null
        var dispatchv2: String? = null
        var map: String? = null
        var report: String? = null
        var driver_signup: String? = null
        var serverMenu: String? = null
    }

    class Social {
        var userId: String? = null
    }
}

/** Revisions of the server's settings: user info is fetched again when they change. */
class RvsSetting : HashMap<String, Any?>() {
    /**
     * Uses HashMap equality, so equal keys with equal values count as unchanged: {"a":1} against
     * {"a":1} gives false, and against null gives true.
     */
    fun isChanged(other: RvsSetting?) = this != other
}
