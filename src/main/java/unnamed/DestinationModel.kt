package unnamed

class DestinationModel {
    var address: String? = null
}
