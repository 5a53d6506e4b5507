package unnamed

object FeatureFlags {
    /** Use the v2 dispatch (socket) address the server gives. */
    val SOCKET_V2 = true
}
