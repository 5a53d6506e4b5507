/*
 * Drives an intercity booking flow from route search to a validated booking. It keeps the chosen
 * route, places, date, seats, luggage, promo and add-on services as mutable state on the view
 * model and reports results through single-shot live events. A typical path is: searchRoute lists
 * routes, selectRoute and getRouteDetail fix the direction and vehicle type, requestQuote checks
 * airports and refreshes add-on services, requestEtaUpdate prices the trip, and validateBook
 * builds and sends a Book. onBookResponse stores the accepted booking, and startBookPolling
 * re-checks it through checkBook. Network calls run through ViewUtils.request on viewModelScope,
 * while the shared BookViewModel holds airport mode and settings that requestQuote writes and
 * validateBook reads.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.SystemClock
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import com.google.gson.GsonBuilder
import com.qupworld.applecabs.R
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Gets the shared BookViewModel by injection. Airport mode, airport settings, flight number and
 * package rate live in that view model, so every method here that reads them sees whatever the
 * other screens last set.
 */
class IntercityViewModel @Inject constructor(
    val tripViewModel: BookViewModel
) : BaseViewModel() {

    var pickupPlace: DestinationModel? = null
    var destinationPlace: DestinationModel? = null
    /**
     * Picked time model; getScheduledTime and getPreferredPickupDate read preferredTimeModel, not
     * this field.
     */
    var bookingTimeModel: TripTime? = null
    var pickUpDate: Date? = null
    var preferredTimeModel: TripTime? = null
    /**
     * Calendar day that getScheduledTime, getPreferredPickupDate and getRangeTime copy their hour
     * and minute onto, so those three return null until it is set.
     */
    var scheduledDate: Date? = null
    var luggage: Int? = null
    var seats: Int? = null

    /**
     * Latest fare estimate. requestEtaUpdate clears it before each request, and onUpdateEtaResult
     * refills it only from a non-empty response list.
     */
    var eta: FareEstimate? = null
    /**
     * Route with both directions. getRouteDetail and getRouteDetailById may reverse it so that
     * firstLocation and carTypeFirstToSecond match the travel direction in use.
     */
    var routeDetail: RouteInfo? = null
    var referenceId: String? = null
    var promo: Promo? = null
    /**
     * Route picked from the search list. getRouteDetail compares its first zone with each loaded
     * route, and its routeNumber is sent with rates and the booking.
     */
    var selectedRoute: ScheduleRequest? = null
    /**
     * When set, the trip is a time window: getRangeTime(1) takes the start from first and
     * getRangeTime(2) takes the end from second. Only their clock parts are used, applied to
     * scheduledDate.
     */
    var scheduledRange: Pair<Date, Date>? = null

    /**
     * Count loaded by loadCompletedBookingCount, falling back to 0 on failure; isFirstBooking
     * needs it to be 0 or less.
     */
    private var completedBookings: Int = 0
    var additionalServices: ArrayList<AdditionalService>? = null
    var currentLocation: Location? = null
    /**
     * Booking being built or tracked. validateBook replaces it with a fresh Book, onBookResponse
     * fills in the server's data, and startBookPolling reads its bookId and status.
     */
    private var currentBook = Book()
    var note: String? = null
    /**
     * Key made per ETA request in requestEtaUpdate and copied into the booking by validateBook, so
     * the booking carries the key of the last estimate.
     */
    private var sessionKey: String? = null
    var pendingVehicleType: String? = null
    var requestPending = false
    /**
     * Current polling timer. It is disposed before a new one starts and whenever a book response
     * arrives.
     */
    private var pollingSubscription: Disposable? = null
    var searchRoute: Pair<String, String>? = null
    var firstLaunch = true
        /**
         * Only onAttach can clear this flag, and only after a successful session check.
         */
        private set

    val updateEvent = SingleLiveEvent<Any>()
    val vehicleTypeLiveData = SingleLiveEvent<String?>()
    val reservationEvent = SingleLiveEvent<Boolean>()
    val pendingEvent = SingleLiveEvent<Boolean>()
    val routeListLiveData = SingleLiveEvent<List<ScheduleRequest>?>()
    val pickupZoneLiveData = SingleLiveEvent<PickupZone?>()
    val stepLiveData = SingleLiveEvent<Int>()
    val referralLiveData = SingleLiveEvent<Boolean>()
    val promoListLiveData = SingleLiveEvent<PromoListResponse?>()
    val promoResultLiveData = SingleLiveEvent<Pair<String, Promo>?>()
    private val promoErrorLiveData = SingleLiveEvent<String?>()
    val errorLiveData = SingleLiveEvent<Any>()
    val etaLoadedLiveData = SingleLiveEvent<Boolean>()
    val bookingStatusLiveData = SingleLiveEvent<BookStatusEvent?>()
    val addServicesChangedLiveData = SingleLiveEvent<Boolean>()

    fun isLocationShared(): Boolean = api().isLocationShared()

    fun isCustomizeWallet(): Boolean {
        val config = api().getWalletConfig()
        return config != null && config.customizeWallet == true
    }

    /**
     * Emits null when the request fails or isValid rejects the response under the current payment
     * config and currency. Otherwise it tags the payload with the route currency and the first
     * location's zone before emitting.
     */
    fun loadOutstandingReceipts(): LiveData<OutstandingReceiptResponse?> = liveData {
        showProgress()
        val params = ApiMaps.outstandingReceiptParams(getCurrency())
        val response = ViewUtils.awaitResult { api().getListOutstandingReceipt(params) }
        hideProgress()
        if (response == null || !response.isValid(getPaymentConfig(), getCurrency())) {
            emit(null)
            return@liveData
        }
        response.response?.mCurrency = getCurrency()
        response.response?.mZoneId = routeDetail?.firstLocation?.zoneId
        emit(response)
    }

    /**
     * Loads promo codes. When isReferralEligible holds, each promo whose customer type is exactly
     * "referral" (case-sensitive) gets an empty type before the list is published.
     */
    fun loadPromoCodes() {
        showProgress()
        ViewUtils.request(viewModelScope, {
            api().getListPromoCode()
        }, { response ->
            hideProgress()
            if (isReferralEligible()) {
                response.list?.forEach { promo ->
                    if (promo.promoCustomerType.equals("referral", ignoreCase = false)) {
                        promo.promoCustomerType = ""
                    }
                }
            }
            promoListLiveData.value = response
        }, null, { hideError() })
    }

    /**
     * Takes the service list returned through the intent. Only a change of the active flag on a
     * service with the same id triggers a new fare estimate.
     */
    fun restoreAdditionalServices(context: Context, intent: Intent?) {
        val newServices = intent?.getSerializableExtra("additionalService") as ArrayList<AdditionalService>?
        val current = additionalServices
        additionalServices = newServices
        // Re-estimate only when a service with the same id changed its active state
        if (current != null && newServices != null && newServices.zip(current).any { (left, right) ->
            left.id == right.id && left.active != right.active
        }) {
            requestEtaUpdate(context)
        }
        // Fires even when no estimate is requested, so the screen redraws with the new list either
        // way.
        updateEvent.value = true
    }

    /**
     * Handles the server reply to validateBook. It stops any polling, reports a failed reply
     * through errorLiveData, and otherwise merges the server's booking into currentBook, saves it,
     * and publishes a status event.
     */
    fun onBookResponse(context: Context, response: BookResponse) {
        pollingSubscription?.let {
            if (!it.isDisposed) it.dispose()
        }
        // Error path: the value published is whatever verifyResponse returns for this reply and
        // the current payment method.
        if (!response.code) {
            errorLiveData.value = response.verifyResponse(context, buildPaymentMethod())
            return
        }
        val bookData = response.book!!

        // Fee and currency come from the server's estimate when present; otherwise the currency
        // falls back to getCurrency, which is "USD" if the route has no currency.
        bookData.bookETA?.let {
            currentBook.bookETA = it
            currentBook.meetDriverFee = it.meetDriverFee
            currentBook.currencyISO = it.currencyISO
        } ?: run { currentBook.currencyISO = getCurrency() }

        currentBook.also {
            it.sameZone = true
            it.crossZone = true
            it.dispatchImmediate = bookData.dispatchImmediate
            it.dispatchRideSharing = bookData.dispatchRideSharing
            it.bookId = bookData.bookId
            it.pickUpTime = bookData.pickUpTime
            it.pickup = bookData.pickup
            it.createdTime = DateUtils.formatUtc(Date())
            it.shareLocation = api().isShareLocation()
            // A non-empty affiliate type replaces vehicleType with a one-element JSON array
            // string, so "x" becomes ["x"].
            it.typeAffiliateId?.takeIf { a -> a.isNotEmpty() }?.let { a ->
                it.vehicleType = JSONArray().put(a).toString()
            }
            // Each of these takes the server value only when it is non-null and otherwise keeps
            // the value validateBook set.
            it.intercityInfo = bookData.intercityInfo ?: it.intercityInfo
            it.pickUpTimeFrom = bookData.pickUpTimeFrom ?: it.pickUpTimeFrom
            it.tripType = bookData.tripType ?: it.tripType
            it.status = bookData.status ?: it.status
        }

        // The merged booking is stored first, and the shared view model's current book is cleared
        // afterwards.
        api().updateBook(currentBook)
        tripViewModel.setCurrentBook(null)

        // A stored status of 4 picks the reservation-accepted text; any other status picks the
        // plain accepted text.
        val message = if (currentBook.status == 4) {
            R.string.request_reservation_accepted
        } else {
            R.string.request_accepted
        }
        bookingStatusLiveData.value = BookStatusEvent(
            message, bookData.dispatchImmediate, currentBook.status == 4, currentBook
        )
    }

    /**
     * Reads both places from the intent; a missing or wrong-typed extra gives null.
     */
    fun applyIntentLocations(intent: Intent?) {
        pickupPlace = intent?.getSerializableExtra("pickup") as? DestinationModel
        destinationPlace = intent?.getSerializableExtra("destination") as? DestinationModel
        // Already on step 2: the route is re-checked and reservationEvent fires. Otherwise the
        // flow moves to step 2 only when both places are known.
        if (stepLiveData.value == 2) {
            requestQuote()
            reservationEvent.value = true
        } else if (pickupPlace != null && destinationPlace != null) {
            switchToStepTwo()
        }
    }

    fun getDaysShown(): Long = api().getDaysShown()

    /**
     * Re-prices the trip for the selected vehicle. The old estimate is cleared and
     * etaLoadedLiveData is signalled first, so observers see "not loaded" even when no request is
     * made.
     */
    fun requestEtaUpdate(context: Context) {
        val vehicleItem = routeDetail?.getVehicleType(vehicleTypeLiveData.value)
        eta = null
        etaLoadedLiveData.call()
        // A request is sent only with a non-zero seat count and route settings for the vehicle.
        // Inside the block, pickupPlace must be set, or the !! below throws.
        if (seats != 0 && seats != null && vehicleItem != null && vehicleItem.routeSettings != null) {
            val profile = api().getUserIds()
            // Uses a fresh monotonic timestamp per request, so each estimate gets its own key.
            sessionKey = SystemClock.elapsedRealtimeNanos().toString()
            // Sends only the ids of active services; every active service must have an id.
            val activeServices = additionalServices?.filter { it.active }?.map { it.id!! }.orEmpty()
            val from = pickupPlace!!
            val to = destinationPlace
            val params = HashMap<String, Any?>()
            if (to != null) {
                params["zipCodeTo"] = to.zipCode
                params["destination"] = to.geo
            }
            params["userId"] = profile["userId"]
            params["bookFrom"] = context.getString(R.string.app_name)
            params["city"] = from.city
            params["pickup"] = from.geo
            params["fleetId"] = profile["fleetId"]
            params["pricingType"] = 0
            params["zipCodeFrom"] = from.zipCode
            params["promoCode"] = promo?.promotionCode
            params["meetDriver"] = -1
            params["pegasus"] = true
            params["sessionKey"] = sessionKey
            params["paymentMethod"] = ViewUtils.getPaymentMethodType(buildPaymentMethod())
            params["tip"] = 0
            // A time window marks the trip as "requested"; otherwise the field is left out.
            if (scheduledRange != null) params["tripType"] = "requested"
            params["rateDetails"] = arrayListOf(buildRateParams(vehicleItem, activeServices))
            params["jobType"] = "intercity"
            // A reply with a returnCode other than 200 is treated like a failure: both cases reach
            // onUpdateEtaResult with null, which leaves eta empty and still marks loading done.
            ViewUtils.request(viewModelScope, { api().updateEta(params) },
                { response -> onUpdateEtaResult(response.takeIf { resp -> resp.returnCode == 200 }) },
                null,
                { onUpdateEtaResult(null) })
        }
    }

    /**
     * With a valid session it loads the completed-booking count, clears loading and clears
     * firstLaunch. Without one it only asks the screen to refresh.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (checkSession()) {
            loadCompletedBookingCount()
            setLoading(false)
            firstLaunch = false
        } else {
            updateEvent.value = true
        }
    }

    /**
     * Clears the places, dates, time models, seats and luggage, and the shared airport list. It
     * keeps the route, vehicle type, promo and services.
     */
    fun resetBookingState() {
        pickupPlace = null
        destinationPlace = null
        pickUpDate = null
        bookingTimeModel = null
        preferredTimeModel = null
        scheduledRange = null
        scheduledDate = null
        luggage = null
        seats = null
        tripViewModel.setAirportInfoList(null)
    }

    /**
     * The search pair is stored inside the request block, just before the API call. On failure,
     * observers get a call() on the route list instead of a value.
     */
    fun searchRoute(departure: String, arrival: String) {
        ViewUtils.request(viewModelScope, {
            searchRoute = Pair(departure, arrival)
            api().searchRoute(departure, arrival)
        }, { response ->
            routeListLiveData.value = response
        }, null, {
            hideError()
            routeListLiveData.call()
        })
    }

    /**
     * Moves a luggage or seat counter one step and clamps it, returning the new count and a limit
     * state. Example: maxLuggages 4, 2 seats, 1 free bag per seat, no extra luggage allowed. Then
     * the limit is min(4, 2×1) = 2, and raising 1 gives (2, 1).
     */
    fun calculateLuggageSeatStep(currentCount: Int, type: Int, incrementing: Boolean): Pair<Int, Int> {
        // A count of -1 only reports the stored value with state 0 and does not move it. Type 1
        // means luggage; anything else means seats.
        if (currentCount == -1) {
            if (type == 1) return Pair(luggage ?: 0, 0)
            return Pair(seats ?: 0, 0)
        }

        // Without a loaded route or a matching vehicle in the first-to-second list it returns (-1,
        // 0).
        val selectedVehicle = routeDetail?.carTypeFirstToSecond?.find { it.vehicleType == vehicleTypeLiveData.value }
            ?: return Pair(-1, 0)

        val extraLuggageAllowed = selectedVehicle.routeSettings?.limitSeatLuggage?.allowToAddExtraLuggage
        val freePerSeat = selectedVehicle.routeSettings?.limitSeatLuggage?.freeLuggagePerSeat ?: 0
        val currentValue = if (incrementing) currentCount + 1 else currentCount - 1
        // A vehicle maximum of 0 or a missing maximum leaves this at Int.MAX_VALUE, so the count
        // has no upper limit.
        var maxValue = Int.MAX_VALUE

        if (type == 1) {
            selectedVehicle.maxLuggages?.let { limit ->
                val vehicleMax = limit.toInt()
                if (vehicleMax != 0) maxValue = vehicleMax
                maxValue = maxValue.coerceAtLeast(0)
            }
            val freeTotal = (seats ?: 0) * freePerSeat
            // Without extra luggage the limit drops to seats × free bags per seat, but only when
            // that is not above the vehicle maximum and seats has been set.
            if (extraLuggageAllowed == false && seats != null && freeTotal <= maxValue) maxValue = freeTotal
        } else {
            selectedVehicle.maxPassengers?.let { limit ->
                val vehicleMax = limit.toInt()
                if (vehicleMax != 0) maxValue = vehicleMax
                maxValue = maxValue.coerceAtLeast(0)
            }
        }

        // Second value: 1 = upper limit reached, 0 = lower limit reached, 2 = in between
        return if (currentValue >= maxValue) Pair(maxValue, 1)
        else if (currentValue <= 0) Pair(0, 0)
        else Pair(currentValue, 2)
    }

    /**
     * Keeps completedBookings current for isFirstBooking; a failed call counts as zero.
     */
    fun loadCompletedBookingCount() {
        ViewUtils.request(viewModelScope, { api().getNumberOfCompletedBooking() },
            { response -> completedBookings = response.completed ?: 0 },
            null,
            { completedBookings = 0 })
    }

    private fun getPaymentConfig(): PaymentConfig = api().getPaymentConfig()

    /**
     * Builds the promo-check query. The time is the window start, or else the scheduled time, or
     * else "Now". It returns null without a pickup place, and the pickup must have a geo.
     */
    fun buildEtaQuery(): JSONObject? {
        val scheduleTime = if (scheduledRange != null) getRangeTime(1) else getScheduledTime()
        val formattedTime = scheduleTime?.let { DateUtils.format(it) } ?: "Now"
        val fleetId = api().getFleetId()
        val from = pickupPlace ?: return null
        val card = buildPaymentMethod()
        return ApiMaps.promoCheckParams(fleetId, "", formattedTime, from.geo!!,
            from.city, 1, ViewUtils.getPaymentMethodType(card), eta?.etaFare, card?.gateway)
    }

    /**
     * Both outcomes hide progress. A failure signals the zone event with call() instead of a
     * value.
     */
    fun getPickupZone(geo: String) {
        showProgress()
        ViewUtils.request(viewModelScope, { api().getPickupZone(geo) },
            { response -> hideProgress(); pickupZoneLiveData.value = response },
            null,
            { hideProgress(); pickupZoneLiveData.call() })
    }

    /**
     * Type 1 sets luggage and any other type sets seats. The text must parse as an Int, or toInt
     * throws.
     */
    fun setSeatOrLuggage(number: String, type: Int) {
        if (type == 1) luggage = number.toInt() else seats = number.toInt()
    }

    /**
     * Builds one rate entry for the ETA request. The pickup time is the window end when a window
     * exists, else the scheduled time, else the literal "Reservation".
     */
    fun buildRateParams(vehicleItem: RouteInfo.Item, services: List<String>): HashMap<String, Any?> {
        val params = HashMap<String, Any?>()
        params["seat"] = seats
        params["luggage"] = luggage
        params["intercityRouteId"] = vehicleItem.routeSettings?.routeId
        params["routeNumber"] = selectedRoute?.routeNumber
        params["vehicleTypeId"] = vehicleItem.vehicleType
        val time = if (scheduledRange != null) getRangeTime(2) else getScheduledTime()
        params["pickupTime"] = time?.let { DateUtils.format(it) } ?: "Reservation"
        params["bookType"] = Book.BookType.ONE_WAY.ordinal
        params["typeRate"] = 3
        params["services"] = services
        return params
    }

    fun saveCurrency() {
        api().saveCurrency(getCurrency())
    }

    /**
     * Adds a promo by code. A returnCode other than 1 posts the server's message resource as an
     * error; a success posts the promo tagged "checkPromotion", with the same referral-type
     * clearing as loadPromoCodes.
     */
    fun addPromoCode(code: String, context: Context) {
        showProgress()
        val params = JSONObject()
        params.put("promoCode", code)
        params.put("bookFrom", "paxApp")
        ViewUtils.request(viewModelScope, { api().addPromoCode(params) },
            { response ->
                hideProgress()
                if (response.returnCode != 1) {
                    promoErrorLiveData.value = context.getString(response.messageCode)
                } else {
                    response.response?.let { result ->
                        if (isReferralEligible() && result.promoCustomerType.equals("referral", ignoreCase = false)) {
                            result.promoCustomerType = ""
                        }
                        promoResultLiveData.value = Pair("checkPromotion", result)
                    }
                }
            }, null, { hideError() })
    }

    /**
     * Loads both directions of a route. Both zone ids on the model are required, or the !! throws
     * before the request.
     */
    fun getRouteDetail(model: ScheduleRequest) {
        ViewUtils.request(viewModelScope, {
            api().getRouteDetail(model.firstLocation?.zoneId!!, model.secondLocation?.zoneId!!)
        }, { response ->
            val currentZone = selectedRoute?.firstLocation?.zoneId
            // The response is reversed when its first zone differs from the selected route's first
            // zone, so routeDetail always faces the chosen direction.
            if (currentZone != response.firstLocation?.zoneId) {
                reverseRoute(response)
            }
            routeDetail = response
            // Keeps an already chosen vehicle type; otherwise it picks the first vehicle of the
            // first-to-second list, or null when that list is empty.
            val vehicleType = vehicleTypeLiveData.value
                ?: response.carTypeFirstToSecond?.takeIf { it.isNotEmpty() }?.get(0)?.vehicleType
            vehicleTypeLiveData.postValue(vehicleType)
        }, null, { hideError() })
    }

    /**
     * True only when the wallet is not expired, the first page of history (0, 20) is empty, the
     * stored booking count is 0 or less, and completedBookings is 0 or less.
     */
    fun isFirstBooking(): Boolean {
        return !isWalletExpired() && api().getBookingHistory(0, 20).isEmpty() &&
            api().getBookingCount() <= 0 && completedBookings <= 0
    }

    fun getRouteDetailById(routeId: String, routeNumber: Int) {
        ViewUtils.request(viewModelScope, { api().getRouteDetailById(routeId, routeNumber, null) },
            { response ->
                if (routeNumber != 1) reverseRoute(response)
                routeDetail = response
            })
    }

    /**
     * Looks up the default card among the listed payment types. When there is none but saved
     * methods exist, it falls back to the first saved method, and it returns null only when both
     * are missing.
     */
    fun buildPaymentMethod(): CreditCard? {
        val types = arrayListOf(0, 2, 6, 21, 20, 7)
        val card = CreditCard.findDefault(false, api().getDefaultPayment(false), types)
        val cards = api().getPaymentMethods(false)
        CreditCard.filterCards(false, cards, types)
        if (card == null && cards.isNotEmpty()) {
            return cards[0]
        }
        return card
    }

    /**
     * Moves to step 2 when both places are known and the route step is not skipped; in every other
     * case it raises pendingEvent instead.
     */
    fun onLocationsConfirmed(skipRoute: Boolean) {
        if (!skipRoute && pickupPlace != null && destinationPlace != null) {
            switchToStepTwo()
        } else {
            pendingEvent.value = true
        }
    }

    fun getTimeOffsetMinutes(): Int = api().getTimeOffsetMinutes() ?: 0

    fun getCardInfo(card: String): PaymentGateway = api().getCardInfo(card)

    /**
     * Takes the first estimate of a non-empty reply and leaves eta null otherwise. The loaded flag
     * is set true in both cases.
     */
    private fun onUpdateEtaResult(response: EtaResponse?) {
        response?.response?.takeIf { it.isNotEmpty() }?.let { eta = it[0] }
        etaLoadedLiveData.value = true
    }

    /**
     * Cross-zone cards store their cross token and other cards store their local token; the chosen
     * token must be non-null.
     */
    fun selectCard(card: CreditCard) {
        if (!card.isCrossZone) {
            api().saveLocalToken(card.localToken!!)
        } else {
            api().saveCrossToken(card.crossToken!!)
        }
    }

    /**
     * The local share flag and the per-booking record change only after the server accepts the
     * update.
     */
    fun updateShareLocationToServer(bookId: String, isShare: Boolean) {
        val params = JSONObject()
        params.put("bookId", bookId)
        params.put("shareLocation", isShare)
        ViewUtils.request(viewModelScope, { api().updateShareLocation(params) },
            {
                api().setShareLocation(isShare)
                api().saveShareLocation(bookId, isShare)
            })
    }

    /**
     * Called by each polling tick. A reply with code 200 and data replaces the stored booking and
     * publishes an event. The text depends on the new status, while the third value of the event
     * comes from the status passed in.
     */
    fun checkBook(bookId: String, status: Int) {
        val params = HashMap<String, Any?>()
        params["bookId"] = bookId
        ViewUtils.request(viewModelScope, { api().checkBook(params) }, { response ->
            hideProgress()
            val bookData = response.response
            if (response.returnCode == 200 && bookData != null) {
                api().updateBook(bookData)
                val message = if (bookData.status == 4)
                    R.string.request_reservation_accepted else R.string.request_accepted
                bookingStatusLiveData.value = BookStatusEvent(
                    message,
                    bookData.dispatchImmediate,
                    status == 4,
                    bookData
                )
            }
        })
    }

    /**
     * Places the preferred time on scheduledDate. Type 1 uses the pickup time and any other type
     * uses the start time, with a missing hour or minute becoming 0. It returns null if the date,
     * time model or preferred detail is missing.
     */
    fun getPreferredPickupDate(timeType: Int): Date? {
        val date = scheduledDate ?: return null
        val timeModel = preferredTimeModel ?: return null
        val preferredDetail = timeModel.preferredModel ?: return null
        val calendar = Calendar.getInstance()
        calendar.time = date
        if (timeType == 1) {
            calendar.set(Calendar.HOUR_OF_DAY, preferredDetail.pickUpTime?.hour ?: 0)
            calendar.set(Calendar.MINUTE, preferredDetail.pickUpTime?.minute ?: 0)
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, preferredDetail.startTime?.hour ?: 0)
            calendar.set(Calendar.MINUTE, preferredDetail.startTime?.minute ?: 0)
        }
        return calendar.time
    }

    /**
     * Applies the airport check to the shared BookViewModel and merges the returned add-on
     * services. A null response skips the airport part and clears additionalServices.
     */
    private fun applyAirportCheck(response: AirportCheckResult.Data?) {
        if (response != null) {
            // The per-point flags come from airportInfo.check when present, else from airport.
            // Index 0 is the pickup and index 1 the destination, in the order requestQuote sent
            // them.
            val allowedMask: BooleanArray? = response.airportInfo?.check ?: response.airport
            val flightConfig = api().getAirportSettings()
            tripViewModel.setAirportCheckByGeo(api().isAirportCheckByGeo())
            tripViewModel.setAirportSettings(flightConfig)
            // The old list is read before it is replaced, so updateAirportServices can compare the
            // previous and the new airport items.
            val airportServices = tripViewModel.getAirportInfoList()
            tripViewModel.setAirportInfoList(response.airportInfo?.info)

            val isFromAirportEnabled = flightConfig?.fromAirport?.isActive ?: false
            val isToAirportEnabled = flightConfig?.toAirportNew?.isActive ?: false

            // From-airport wins when both apply. To-airport also needs exactly two flags, which
            // happens only when a destination was sent.
            when {
                isFromAirportEnabled && allowedMask?.get(0) == true -> {
                    tripViewModel.setBookMode(Book.BookType.FROM_AIRPORT)
                    tripViewModel.setSelectedAirport(0)
                    tripViewModel.setIcao(response.airportInfo?.info?.get(0)?.icao)
                    tripViewModel.setAirportTimezone(response.airportInfo?.info?.get(0)?.timezone)
                }
                isToAirportEnabled && allowedMask != null && allowedMask.size == 2 && allowedMask[1] -> {
                    tripViewModel.setBookMode(Book.BookType.TO_AIRPORT)
                    tripViewModel.setIcao(response.airportInfo?.info?.get(1)?.icao)
                    tripViewModel.setAirportTimezone(response.airportInfo?.info?.get(1)?.timezone)
                }
            }

            // The service comparison runs only when the mode now set matches an enabled airport
            // direction.
            if ((isFromAirportEnabled && tripViewModel.getBookMode() == Book.BookType.FROM_AIRPORT) ||
                (isToAirportEnabled && tripViewModel.getBookMode() == Book.BookType.TO_AIRPORT)) {
                updateAirportServices(airportServices, response.airportInfo?.info)
            }
        }

        val availableServices = response?.additionalServices
        val current = additionalServices
        // Keep the user's active selections at their positions in the new list
        if (current != null && availableServices != null) {
            // indexOf relies on AdditionalService equality; each active saved entry that is found
            // replaces the new entry at that index, so the user's active flag survives the
            // refresh.
            current.filter { it.active }
                .forEach { saved ->
                    val idx = availableServices.indexOf(saved)
                    if (idx != -1) {
                        availableServices.removeAt(idx)
                        availableServices.add(idx, saved)
                    }
                }
        }
        additionalServices = availableServices
        updateEvent.value = true
    }

    private fun ignoreError(throwable: Throwable) {}

    fun onPromoCustomerTypeChanged(promoCustomerType: String?) {}

    fun isRideSharingAllowed(): Boolean = false

    /**
     * Starts polling the current booking; it does nothing without a bookId. The status captured
     * here is passed to every checkBook call, and a previous timer is disposed first.
     */
    fun startBookPolling(showLoading: Boolean = true) {
        val bookId = currentBook.bookId ?: return
        val prevStatus = currentBook.status ?: 0
        if (showLoading) showProgress()
        pollingSubscription?.let {
            if (!it.isDisposed) it.dispose()
        }
        // Checks the booking every 7 seconds, at most 50 times
        pollingSubscription = Observable.intervalRange(0L, 50L, 7000L, 7000L, TimeUnit.MILLISECONDS)
            .subscribe({ checkBook(bookId, prevStatus) }, { ignoreError(it) })
            .also { addDisposable(it) }
    }

    /**
     * Combines scheduledDate with the picked hour and minute. It returns null if either is unset,
     * and the time model's hour and minute must be non-null.
     */
    fun getScheduledTime(): Date? {
        val baseDate = scheduledDate ?: return null
        val timeModel = preferredTimeModel ?: return null
        val calendar = Calendar.getInstance()
        calendar.time = baseDate
        calendar.set(Calendar.HOUR_OF_DAY, timeModel.hour!!)
        calendar.set(Calendar.MINUTE, timeModel.minute!!)
        return calendar.time
    }

    /**
     * Sets up the return leg. Pickup comes from the shared view model, the form fields are
     * cleared, and both the route detail and the selected route are flipped.
     */
    fun resetBookingForm() {
        pickupPlace = tripViewModel.getPickupPlace()
        destinationPlace = null
        pickUpDate = null
        bookingTimeModel = null
        preferredTimeModel = null
        scheduledRange = null
        scheduledDate = null
        luggage = null
        seats = null

        routeDetail?.let { reverseRoute(it) }

        selectedRoute?.let { schedule ->
            val currentRoute = schedule.routeNumber
            // Toggles the direction: 1 becomes 2, while 2, null or any other number becomes 1.
            schedule.routeNumber = if (currentRoute == null || currentRoute != 1) 1 else 2
            val firstLocation = schedule.firstLocation
            schedule.firstLocation = schedule.secondLocation
            schedule.secondLocation = firstLocation
        }
    }

    /**
     * Copies the hour, minute and second of the window start (type 1) or end (any other type) onto
     * scheduledDate's day. It returns null without both.
     */
    fun getRangeTime(timeType: Int): Date? {
        val baseDate = scheduledDate ?: return null
        val rangePair = scheduledRange ?: return null
        val timestamp = if (timeType == 1) rangePair.first else rangePair.second
        val calendar = Calendar.getInstance()
        calendar.time = baseDate
        calendar.set(Calendar.HOUR_OF_DAY, timestamp.hours)
        calendar.set(Calendar.MINUTE, timestamp.minutes)
        calendar.set(Calendar.SECOND, timestamp.seconds)
        return calendar.time
    }

    // Reverses the route direction: swaps the two locations and their vehicle lists
    private fun reverseRoute(routeInfo: RouteInfo) {
        val firstLocation = routeInfo.firstLocation
        val secondLocation = routeInfo.secondLocation
        val firstCarType = routeInfo.carTypeFirstToSecond
        val secondCarType = routeInfo.carTypeSecondToFirst

        routeInfo.firstLocation = secondLocation
        routeInfo.secondLocation = firstLocation
        routeInfo.carTypeFirstToSecond = secondCarType
        routeInfo.carTypeSecondToFirst = firstCarType
    }

    /**
     * Resets the shared mode to one-way regular with no airport selected and signals the airport
     * event. It then checks pickup and destination against airports. Without a pickup it stops
     * after the reset.
     */
    fun requestQuote() {
        tripViewModel.setBookMode(Book.BookType.ONE_WAY)
        tripViewModel.setRateType(Book.RateType.REGULAR)
        tripViewModel.setSelectedAirport(-1)
        tripViewModel.airportCheckLiveData().call()

        val from = pickupPlace ?: return
        val params = HashMap<String, Any?>()
        val airportList = ArrayList<DoubleArray>()
        val profile = api().getUserIds()
        // The airport list order (pickup, then destination) is what applyAirportCheck reads back
        // by index.
        airportList.add(from.geo!!)
        val vehicleType = vehicleTypeLiveData.value
        params["vehicleType"] = vehicleType ?: ""
        params["pricingType"] = 0
        params["fleetId"] = profile["fleetId"] ?: ""
        params["travelerType"] = 0

        if (api().isAirportCheckByGeo()) {
            params["pickupGeo"] = from.geo ?: doubleArrayOf()
        }

        // A destination adds a flat-rate block with both geos and zip codes; empty strings stand
        // in for missing zip codes and vehicle type.
        val to = destinationPlace
        if (to != null) {
            val flat = HashMap<String, Any?>()
            val fromMap = HashMap<String, Any?>()
            fromMap["geo"] = from.geo
            fromMap["zipCode"] = from.zipCode ?: ""
            flat["from"] = fromMap
            val toMap = HashMap<String, Any?>()
            toMap["geo"] = to.geo
            toMap["zipCode"] = to.zipCode ?: ""
            flat["to"] = toMap
            flat["vehicleType"] = vehicleType ?: ""
            flat["fleetId"] = profile["fleetId"] ?: ""
            params["flatRate"] = flat
            airportList.add(to.geo!!)
        }
        params["airport"] = airportList

        ViewUtils.request(viewModelScope, { api().checkFromAirport(params) },
            { response ->
                val result = if (response.returnCode == 200) response.response else null
                tripViewModel.airportCheckLiveData().value = result
                applyAirportCheck(result)
            },
            null,
            { applyAirportCheck(null) })
    }

    fun isFirstPromoEligible(): Boolean = api().isFirstPromoEligible()

    /**
     * Builds the booking from all gathered state and sends it for validation. A missing card posts
     * 7, and when shouldSave is false a card whose type is not 2 posts 23. Without a matching
     * vehicle it returns silently.
     */
    fun validateBook(context: Context, shouldSave: Boolean) {
        val card = buildPaymentMethod()
        if (card == null) {
            errorLiveData.value = 7
            return
        }
        if (!shouldSave) {
            if (card.type != 2) {
                errorLiveData.value = 23
                return
            }
        }
        val vehicleItem = routeDetail?.getVehicleType(vehicleTypeLiveData.value) ?: return

        // Starts from a new Book each time, so nothing from an earlier attempt carries over except
        // the fields set below.
        currentBook = Book()
        currentBook.pickup = pickupPlace
        currentBook.destination = destinationPlace
        currentLocation?.let {
            currentBook.geo = doubleArrayOf(it.longitude, it.latitude)
        }

        when (tripViewModel.getBookMode()) {
            Book.BookType.FROM_AIRPORT -> {
                val fromAirport = tripViewModel.getAirportSettings()?.fromAirport
                if (fromAirport?.flightInfo == true) {
                    val rawFlight = tripViewModel.getFlightNumber()
                    // The IATA code is the flight number with its digits removed, so "AB123" gives
                    // "AB".
                    val iata = rawFlight.replace("[0-9]".toRegex(), "")
                    currentBook.flightNumber = rawFlight
                    currentBook.iata = iata
                    currentBook.infoAir = null
                }
                val meetDriver = tripViewModel.getAirportSettings()?.fromAirport?.meetDriver
                if (meetDriver?.isActive == true) {
                    currentBook.type = tripViewModel.getMeetDriverType()
                }
            }
            Book.BookType.TO_AIRPORT -> {
                val rawFlight = tripViewModel.getFlightNumber()
                val iata = rawFlight.replace("[0-9]".toRegex(), "")
                currentBook.flightNumber = rawFlight
                currentBook.iata = iata
                currentBook.infoAir = null
            }
            Book.BookType.HOURLY -> {
                tripViewModel.getPackageRate()?.let { pkg ->
                    currentBook.hourly = (if (pkg.isDaily) pkg.duration * 24 else pkg.duration).toInt()
                    currentBook.packageRateId = pkg.id
                    currentBook.packageRateName = pkg.name
                }
            }
            else -> {}
        }

        currentBook.mode = tripViewModel.getBookMode()
        currentBook.typeRate = Book.RateType.INTER_CITY
        currentBook.sessionKey = sessionKey
        currentBook.bookFrom = context.getString(R.string.app_name)
        currentBook.note = note
        currentBook.status = 5
        currentBook.jobType = "intercity"

        // A window sends start and end and marks the trip "requested". A preferred slot sends its
        // start time and marks it "preferred". Otherwise the plain scheduled time is required.
        if (scheduledRange != null) {
            currentBook.tripType = "requested"
            val pickupDate = getRangeTime(1)
            currentBook.pickUpTimeFrom = DateUtils.format(pickupDate!!)
            currentBook.pickUpTime = DateUtils.format(getRangeTime(2)!!)
        } else if (preferredTimeModel?.preferredModel != null) {
            val preferredDate = getPreferredPickupDate(2)
            currentBook.pickUpTime = DateUtils.format(preferredDate!!)
            currentBook.tripType = "preferred"
        } else {
            currentBook.pickUpTime = DateUtils.format(getScheduledTime()!!)
        }

        currentBook.fleetServices = tripViewModel.getFleetServices()
        currentBook.travelerType = 0
        currentBook.fleetId = api().getFleetId()

        val activePromo = promo
        val currency = getCurrency()
        if (activePromo != null) {
            currentBook.promoCustomerType = activePromo.promoCustomerType
            currentBook.promo = activePromo.promotionCode
            // The promo value is stored as its amount in the route currency with a minus sign in
            // front.
            currentBook.promoValue = String.format("-%s", activePromo.getValue(currency))
            currentBook.promoInfo = PromoInfo.of(activePromo, currency)
        }

        currentBook.bookAddServices = additionalServices
        currentBook.pricingType = 0
        currentBook.bookETA = eta
        eta?.let { etaData ->
            currentBook.meetDriverFee = etaData.meetDriverFee
            currentBook.etaTypeRate = etaData.typeRate
        }

        currentBook.vehicleTypeRequest = vehicleTypeLiveData.value
        currentBook.shareLocation = api().isShareLocation()
        currentBook.rideSharing = false
        currentBook.infoAir = null
        currentBook.paxNumber = seats
        currentBook.luggageNumber = luggage
        currentBook.routeId = vehicleItem.routeSettings?.routeId
        currentBook.routeNumber = selectedRoute?.routeNumber
        // The final infoAir is whatever the shared view model holds; the null assignments above
        // are overwritten here.
        currentBook.infoAir = tripViewModel.getInfoAir()

        CreditCard.fillBookPayment(card, currentBook)

        // The wallet flag is set only for the two gateways named here and is false for every other
        // gateway.
        currentBook.walletAppInstalled = when (currentBook.gateway) {
            "PayTM" -> WalletChecker.isPayTmInstalled(context)
            "Vipps" -> WalletChecker.isVippsInstalled(context)
            else -> false
        }

        val intercity = IntercityInfo()
        intercity.routeId = currentBook.routeId
        intercity.routeNumber = currentBook.routeNumber
        currentBook.intercityInfo = intercity
        // The custom Book adapter decides the JSON shape of the payload. The same object is stored
        // as pending before the request goes out.
        val gson = GsonBuilder()
            .registerTypeAdapter(Book::class.java, Book.BookAdapter())
            .create()
        val payload = JSONObject(gson.toJson(currentBook))
        api().setPendingBook(currentBook)

        showProgress()
        ViewUtils.request(viewModelScope, {
            api().validBook(payload)
        }, { response -> onBookResponse(context, response) }, null, { hideError() })
    }

    /**
     * Checks a promo against the current trip. It does nothing if the promo has no code or there
     * is no pickup. When isAuto is true, failures are not reported, and code 427 gets a
     * profile-verification message.
     */
    fun checkPromoCode(promo: Promo, context: Context, isAuto: Boolean?) {
        if (promo.promotionCode == null) return
        val etaQuery = buildEtaQuery() ?: return
        showProgress()
        ViewUtils.request(viewModelScope, { api().checkPromoCode(etaQuery) },
            { response ->
                hideProgress()
                val result = response.response
                onPromoCustomerTypeChanged(result?.promoCustomerType)
                val code = response.returnCode
                if (code != 1) {
                    if (isAuto == true) return@request
                    if (code == 427) {
                        promoErrorLiveData.value = context.getString(
                            R.string.warning_profile_not_verify, promo.allValue(context))
                    } else {
                        promoErrorLiveData.value = context.getString(response.messageCode)
                    }
                } else {
                    // Success publishes the promo passed in, tagged "checkPromotionCode" to keep
                    // it apart from addPromoCode's results.
                    promoResultLiveData.value = Pair("checkPromotionCode", promo)
                }
            }, null, { hideError() })
    }

    fun getPromoErrorLiveData(): SingleLiveEvent<String?> = promoErrorLiveData

    /**
     * True in either of two cases. One is a passenger referral whose referee reward is a promo not
     * paid by the driver. The other is a driver referral (any case) whose stored driver referral
     * is not paid by the driver.
     */
    private fun isReferralEligible(): Boolean {
        val referralConfig = api().getReferralInfo()
        val referralType = referralConfig?.referralType ?: ""
        val paidByDriver = api().getReferralSettings()?.refereeGet?.paidByDriver
        val passengerPromo = api().getReferralSettings()?.refereeGet?.type == "promo"

        if (passengerPromo == true && referralType == "passenger" && paidByDriver == false) {
            return true
        }

        val driverRef = api().getDriverReferral()
        return referralType.equals("driver", ignoreCase = true) && driverRef != null && !driverRef.paidByDriver
    }

    /**
     * Raises the changed event when the new non-empty id list is at least as long as the old one
     * and differs from it. Old [a] and new [a, b] fire it; an empty new list never does.
     */
    fun updateAirportServices(currentServices: List<AirportInfo.AirportItem>?, newServices: List<AirportInfo.AirportItem>?) {
        if (newServices == null) return
        val newIds = newServices.map { it._id }.filter { !it.isNullOrEmpty() }
        val prevIds = currentServices?.map { it._id }?.filter { !it.isNullOrEmpty() }.orEmpty()
        val addedNew = newIds.isNotEmpty() && newIds.size >= prevIds.size && newIds != prevIds
        if (addedNew) {
            addServicesChangedLiveData.value = true
        }
    }

    fun getSlotMinutes(): Double? = api().getSlotMinutes()
    fun getAvailableSeats(): Int = api().getAvailableSeats()
    fun getCurrentZoneName(): String = api().getCurrentZoneName()
    fun getAvailablePayments(): List<CreditCard> = api().getPaymentMethods(isRideSharingAllowed())
    fun getRequestWindow(): Pair<String?, String?> = api().getRequestWindow()
    fun canAutoPay(): Boolean = api().canAutoPay()

    /**
     * The quote request starts before the step changes, so step 2 observers run while the airport
     * check is still pending.
     */
    fun switchToStepTwo() {
        requestQuote()
        stepLiveData.value = 2
    }

    fun isRequestTimeEnabled(): Boolean = api().isRequestTimeEnabled(isRideSharingAllowed())

    /**
     * Uses the route currency of the selected vehicle and falls back to "USD" when no route,
     * vehicle or currency is set.
     */
    fun getCurrency(): String {
        var currency = "USD"
        routeDetail?.let {
            it.getVehicleType(vehicleTypeLiveData.value)?.routeSettings?.let { settings ->
                settings.currencyISO?.let { iso -> currency = iso }
            }
        }
        return currency
    }

    /**
     * A null argument keeps the current selected route; either way the flow goes to step 1.
     */
    fun selectRoute(schedule: ScheduleRequest? = null) {
        schedule?.let { selectedRoute = it }
        stepLiveData.value = 1
    }

    fun resetState() {
        stepLiveData.value = 0
        resetBookingState()
    }

    fun is24HourClock(): Boolean = api().is24HourClock()

    fun isFleetOptionEnabled(): Boolean = api().isFleetOptionEnabled()

    /**
     * Without a driver referral this returns false and an inactive one counts as expired.
     * Otherwise all three must hold: an expiry date exists, the expired flag is true, and the date
     * is in the past.
     */
    fun isWalletExpired(): Boolean {
        val driverWallet = api().getDriverReferral() ?: return false
        if (!driverWallet.isActive) return true
        val expiryDate = driverWallet.expiryDate
        return !expiryDate.isNullOrEmpty() && driverWallet.isExpired == true &&
            DateUtils.parse(expiryDate).time - System.currentTimeMillis() < 0
    }
}
