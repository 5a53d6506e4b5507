package unnamed

class Book {
    var bookId: String? = null
    var status: Int? = null
    var updateStatus: Int? = null
    var destination: DestinationModel? = null
    var extraDestinations: List<DestinationModel>? = null
    var puPoints: MutableList<DoPoint>? = null
    var doPoints: MutableList<DoPoint>? = null
    var superHelper: Boolean = false
    var isChauffeur: Boolean = false
    var pickUpTime: String? = null
    var pickup: DestinationModel? = null
    var driverName: String? = null
    var plateNumber: String? = null
    var paymentType: Int? = null
    var gateway: String? = null
    var vehicleModeAndMake: String? = null
    val driverFirstOrFullName: String? get() = driverName
}
