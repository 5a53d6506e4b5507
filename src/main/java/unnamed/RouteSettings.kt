package unnamed

class RouteSettings {
    data class PreferredTime(val dayOfYear: Int? = null)
}
