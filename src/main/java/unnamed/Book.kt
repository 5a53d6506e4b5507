package unnamed

class Book {
    var bookId: String? = null
    var status: Int? = null
    var currencyISO: String? = null
    var preAuthorizedAmount: Double = 0.0
    var updateStatus: Int? = null
    var destination: DestinationModel? = null
    var extraDestinations: List<DestinationModel>? = null
    var puPoints: MutableList<DoPoint>? = null
    var doPoints: MutableList<DoPoint>? = null
    var superHelper: Boolean = false
    var isChauffeur: Boolean = false
}
