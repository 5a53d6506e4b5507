/*
 * Keeps the choices for a booking being set up, such as mode, rate type, airport data and
 * selection, in private fields behind plain getters and setters that do no checks. It is not an
 * androidx ViewModel, so nothing here ties its lifetime to a screen; instances come from the
 * @Inject constructor.
 */
package unnamed

import javax.inject.Inject

/** The trip being booked: its mode, airport details and the pickup the Home map chose. */
class BookViewModel @Inject constructor() {
    private var currentBook: Book? = null
    /**
     * Until a setter runs, mode is ONE_WAY and rate type REGULAR.
     */
    private var bookMode = Book.BookType.ONE_WAY
    private var rateType = Book.RateType.REGULAR
    private var airportInfoList: List<AirportInfo.AirportItem>? = null
    private var airportSettings: AirportSettings? = null
    /**
     * A val, so airportCheckLiveData returns the same instance on every call.
     */
    private val airportCheck = SingleLiveEvent<AirportCheckResult.Data?>()
    /**
     * Stays -1 until setSelectedAirport stores an index.
     */
    private var selectedAirport = -1
    private var airportCheckByGeo = false
    private var icao: String? = null
    private var airportTimezone: String? = null
    private var pickupPlace: DestinationModel? = null

    fun setCurrentBook(book: Book?) { currentBook = book }
    fun getBookMode() = bookMode
    fun setBookMode(mode: Book.BookType) { bookMode = mode }
    fun setRateType(type: Book.RateType) { rateType = type }
    fun getAirportInfoList() = airportInfoList
    fun setAirportInfoList(list: List<AirportInfo.AirportItem>?) { airportInfoList = list }
    fun getAirportSettings() = airportSettings
    fun setAirportSettings(settings: AirportSettings?) { airportSettings = settings }
    fun airportCheckLiveData() = airportCheck
    fun setSelectedAirport(index: Int) { selectedAirport = index }
    fun setAirportCheckByGeo(byGeo: Boolean) { airportCheckByGeo = byGeo }
    fun setIcao(code: String?) { icao = code }
    fun setAirportTimezone(zone: String?) { airportTimezone = zone }
    fun getPickupPlace() = pickupPlace
    fun getFlightNumber(): String = ""
    fun getMeetDriverType(): Int? = null
    fun getPackageRate(): PackageRate? = null
    fun getFleetServices(): List<AdditionalService>? = null
    fun getInfoAir(): Any? = null
}
