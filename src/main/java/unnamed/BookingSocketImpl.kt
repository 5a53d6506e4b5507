/*
 * Keeps one socket.io connection for bookings. It overrides the connection options, registers the
 * stored login once the socket opens, and turns each named server event into stored booking
 * changes, notifications and event-bus posts. register keeps its payload and callback in
 * pendingQueries and listener. onOpen and onReopen replay them through reconnect, and onDisconnect
 * schedules a delayed reconnect in checkConnection. A register that succeeds goes through
 * handleAuthor, which saves the session, refreshes user info when needed, reloads every booking
 * and posts a "reconnect" SocketEvent. Failures go through handleReturnCode. registerHandlers runs
 * on every open.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.ralvalix.pegasus.data.source.QUpService
import com.qupworld.applecabs.R
import io.socket.client.IO
import java.lang.reflect.Type
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton-scoped, so every injector user shares one connection, one pending register payload and
 * one retry counter.
 */
@Singleton
class BookingSocketImpl @Inject constructor(val context: Context, private val notification: AppNotifier, private val dbSource: LocalDataSource, val bus: EventBus, private val gson: Gson, httpClient: HttpClient) : SocketClient() {
    private val tag = BookingSocketImpl::class.java.simpleName
    /**
     * Callback from the latest register call. It is cleared once a register request completes, or
     * by onError after a failed attempt. While it is set, responses are also posted to the bus as
     * the raw SocketResponse.
     */
    private var listener: SocketResponse.SocketListener? = null
    /**
     * Register payload held until a register request completes, so onOpen and onReopen can send it
     * again. When it is null, reconnect falls back to the login built from the stored user info.
     */
    private var pendingQueries: JSONObject? = null
    /**
     * Counts reconnect attempts started by checkConnection and scales their delay: 5000 ms on the
     * first, 10000 ms on the second, 15000 ms on the third. Nothing in this class lowers it.
     */
    private var reInitCount = 0

    init {
        // These IO setters are static defaults, so any socket built through IO after this point
        // uses the injected client for both websocket and polling traffic.
        IO.setDefaultOkHttpWebSocketFactory(httpClient)
        IO.setDefaultOkHttpCallFactory(httpClient)
    }

    override fun connect(
        url: String,
        gson: Gson,
        options: IO.Options
    ) {
        // The options passed in are ignored, and a fresh set is built each time. So
        // checkConnection can pass an empty IO.Options and still get these values.
        val newOptions = IO.Options()
        // Built-in reconnection is off. Reconnecting is driven by this class instead, through
        // onDisconnect, checkConnection and the register replay in onOpen.
        newOptions.reconnection = false
        newOptions.forceNew = false
        // A negative timeout keeps the socket.io client from arming its connect-timeout timer.
        newOptions.timeout = -1
        newOptions.query = "platform=android-pax"
        // Websocket is tried first, with polling listed as the second transport.
        newOptions.transports = arrayOf("websocket", "polling")
        super.connect(url, gson, newOptions)
    }

    override fun onOpen(vararg objects: Any?) {
        AppLogger.log(tag, "onOpen")
        // Handlers are bound again on every open, before the register replay, so events that
        // arrive right after registration already have a handler.
        registerHandlers()
        reconnect()
    }

    /**
     * Left empty on purpose. Only onDisconnect starts a reconnect.
     */
    override fun onClose() {}

    /**
     * A disconnect schedules a delayed reconnect, unless a connection attempt is already running
     * or nobody is logged in.
     */
    override fun onDisconnect() {
        checkConnection()
    }

    /**
     * Builds one log entry per sent, received or timed-out message and hands it to logEvent.
     */
    override fun onMessage(type: SocketClient.MessageType, action: String, o: Any?) {
        // Location updates ("f3") and "f4" are skipped so frequent traffic is not logged. The "f3"
        // handler still receives them.
        if (action in arrayOf("f4", "f3")) return

        val jsonObject = JSONObject()
        // Outgoing and timed-out messages log their payload under "body"; everything else logs it
        // under "response".
        val key = if (type == SocketClient.MessageType.SENT || type == SocketClient.MessageType.TIMEOUT) "body" else "response"

        if (o is JSONObject) {
            if (o.has("x-request-id")) {
                jsonObject.put(
                    "x-request-id",
                    o.get("x-request-id")
                )
            }
            if (o.has("rpTime")) {
                jsonObject.put("rpTime", o.get("rpTime"))
            }
            // The payload is copied through its string form, so stripping fields does not change
            // the object the base class passes on.
            val body = JSONObject(o.toString())
            jsonObject.put(key, stripSensitiveFields(body))
        } else {
            val array = JSONArray()
            array.put(o)
            jsonObject.put(key, array)
        }
        jsonObject.put("type", type.toString())

        logEvent(action, jsonObject)
    }

    /**
     * Builds an error log entry. A Throwable contributes its full stack trace and a String is used
     * as the trace. Any other value leaves the trace null, and org.json drops a key when it is put
     * with a null value, so "stacktrace" is then missing.
     */
    override fun onMessageError(action: String, error: String?, o: Any?) {
        var stack: String? = null
        if (o is Throwable) {
            stack = Log.getStackTraceString(o)
        } else if (o is String) {
            stack = o
        }
        val jsonObject = JSONObject()
        jsonObject.put("error", error)
        jsonObject.put("stacktrace", stack)
        logEvent(action, jsonObject)
    }

    /**
     * Same replay as onOpen, without binding the handlers again.
     */
    override fun onReopen(vararg objects: Any?) {
        AppLogger.log(tag, "reOpen")
        reconnect()
    }

    override fun onReconnecting(attempt: Int) {
        bus.post(SocketEvent("reconnecting"))
    }

    /**
     * Posts "reconnecting" while a connection attempt is still running, so the UI can show that
     * state while the request waits in the base class.
     */
    override suspend fun <S> send(action: String, params: Any?, callback: Callback<S>?, classOfT: Type?, isBody: Boolean): S? {
        if (getState() == SocketClient.State.CONNECTING) {
            bus.post(SocketEvent("reconnecting"))
        }
        return super.send(action, params, callback, classOfT, isBody)
    }

    override fun onError(e: Exception?, attempt: Int) {
        // Only a failed retry (attempt above zero) with a register callback still waiting reports
        // the failure to that callback. State is cleared on the main thread after the report.
        if (attempt > 0 && listener != null) {
            CoroutineScope(Dispatchers.Main).launch {
                handleReturnCode(listener, SocketResponse())
                pendingQueries = null
                listener = null
            }
        }
        // Always posted, whether or not a callback was waiting.
        bus.post(SocketEvent("error"))
    }

    // Registers again with the pending queries, or with the stored login when there are none
    private fun reconnect() {
        // Sends the pending register payload first; if there is none, sends the stored login; if
        // neither exists, does nothing. For example, after a cold start with a stored session,
        // pendingQueries is null and the stored login is used.
        val queries = pendingQueries ?: dbSource.getUserInfo()?.getUserLogin(context) ?: return
        // register stores the payload again straight away, so it stays pending until a request
        // completes.
        pendingQueries = null
        register(queries, listener)
    }

    private fun checkConnection() {
        // Skipped while an attempt is already running, so overlapping disconnects do not stack
        // reconnects.
        if (getState() == SocketClient.State.CONNECTING) return

        if (!dbSource.isLoggedIn()) {
            return
        }
        // Counted before the delay is worked out, so the first retry waits 5000 ms rather than 0.
        reInitCount++
        CoroutineScope(Dispatchers.IO).launch {
            delay(5000L * reInitCount)
            val queries = dbSource.getUserInfo()?.getUserLogin(context)
            if (queries != null) {
                val jsonObject = JSONObject()
                    .put("TimesInit", reInitCount)
                logEvent("SocketReInit", jsonObject)
                // Reconnects to the stored URL. The options argument is discarded by the connect
                // override.
                connect(dbSource.getSocketUrl(), gson, IO.Options())
                // Usually runs before the socket is open. register then only stores the payload,
                // and onOpen sends it once the connection is up.
                register(queries, listener)
            }
        }
    }

    /**
     * Binds each server event name to its handler and to the class its payload is parsed into.
     * Each handler reads the parsed payload from os[0] and casts it to that same class, so the two
     * must be changed together.
     */
    private fun registerHandlers() {
        on("cancel", { handleCancel(it) }, BookCancelResponse::class.java)
        on("cancelResult", { handleCancelResult(it) }, BookCancelResponse::class.java)
        on("noDriver", { handleNoDriver(it) }, BookNoDriverResponse::class.java)
        on("stoppedDispatch", { handleStoppedDispatch(it) }, BookStopDispatchResponse::class.java)
        on("dispatchTimeout", { handleDispatchTimeout(it) }, BookDispatchTimeOutResponse::class.java)
        on("ccAssigned", { handleCcAssigned(it) }, BookDriverAcceptResponse::class.java)
        on("accept", { handleAccept(it) }, BookDriverAcceptResponse::class.java)
        on("confirmed", { handleConfirmed(it) }, BookDriverAcceptResponse::class.java)
        on("startedTrip", { handleStartedTrip(it) }, BookStartTripResponse::class.java)
        on("arrive", { handleArrive(it) }, BookDriverArrivedResponse::class.java)
        // The "pickup" payload is a bare booking id, not an object.
        on("pickup", { handlePickup(it) }, String::class.java)
        on("drop", { handleDrop(it) }, BookDropOffResponse::class.java)
        on("point_pickup", { handlePointPickup(it) }, BookDriverArrivedResponse::class.java)
        on("editBooking", { handleEditBooking(it) }, BookUpdateResponse::class.java)
        on("updateBooking", { handleUpdateBooking(it) }, BookUpdateResponse::class.java)
        on("complete", { handleComplete(it) }, BookCompletedResponse::class.java)
        on("updateBDestination", { handleUpdateDestination(it) }, BookUpDestinationResponse::class.java)
        on("updateBExtraDestination", { handleUpdateExtraDestination(it) }, BookUpDestinationResponse::class.java)
        on("updateDestinationMD", { handleUpdateDestinationMd(it) }, BookUpDestinationResponse::class.java)
        // Payloads parsed as Any are ignored by their handlers; only the event name matters.
        on("duplicatedAccount", { handleDuplicatedAccount(it) }, Any::class.java)
        on("doAnything", { handleDoAnything(it) }, DoAnyThingResponse::class.java)
        on("nb", { handleNewBooking(it) }, BookNewResponse::class.java)
        on("noShow", { handleNoShow(it) }, BookNowShowResponse::class.java)
        on("incident", { handleIncident(it) }, BookIncidentResponse::class.java)
        on("newInbox", { handleNewInbox(it) }, Notification::class.java)
        on("f3", { handleUpdateLocation(it) }, UpdateLocationEvent::class.java)
        on("forceUpdate", { handleForceUpdate(it) }, ForceUpdate::class.java)
        on("getTokenMapProvider", { handleTokenMap(it) }, TokenMapResponse::class.java)
        on("request_change_payment_method", { handleChangeMethod(it) }, RequestChangeMethodResponse::class.java)
        on("sos", { handleSos(it) }, Any::class.java)
        on("chat", { handleChat(it) }, MessageReceive::class.java)
        on("matched_booking", { handleMatched(it) }, BookMatchedResponse::class.java)
        on("topupSuccessful", { handleTopUp(it) }, TopUpTnGResponse::class.java)
        on("driverTopUpForPaxByWallet", { handleDriverTopUp(it) }, DriverTopUpForPaxModel::class.java)
        on("preauth_result", { handlePreauthResult(it) }, RequestBookResponse::class.java)
        on("tip_result", { handleTipResult(it) }, RatingResponse::class.java)
        on("pay_outstanding_result", { handlePayOutstandingResult(it) }, PayOutStandingResponse::class.java)
        on("payByWallet", { handlePayByWallet(it) }, PayTnGModel::class.java)
        on("payOutstandingSuccessful", { handlePayOutstandingSuccessful(it) }, PayOutStandingTnGResponse::class.java)
        on("add_card_senangpay", { handleAddCard(it) }, AddCardSenangpayModel::class.java)
        on("chargeIntercityBooking_result", { handleChargeIntercity(it) }, RequestBookResponse::class.java)
        on("arrivedSender", { handleArrivedSender(it) }, BookDriverArrivedSenderResponse::class.java)
        on("arrivedBuyer", { handleArrivedBuyer(it) }, BookDriverArrivedBuyerResponse::class.java)
        on("arrivedMerchant", { handleArrivedMerchant(it) }, BookDriverArrivedMerchantResponse::class.java)
        on("arrivedRecipient", { handleArrivedRecipient(it) }, BookDriverArrivedRecipientResponse::class.java)
        on("collectedGoods", { handleCollectedGoods(it) }, BookDriverCollectGoodsResponse::class.java)
        on("collectedCash", { handleCollectedCash(it) }, BookDriverCollectedCashResponse::class.java)
        on("delivered", { handleDelivered(it) }, BookDeliveredResponse::class.java)
        on("acceptedByAnother", { handleAcceptedByAnother(it) }, AnotherAcceptEvent::class.java)
        on("canceledTrip", { handleCanceledTrip(it) }, TripCancelResponse::class.java)
        on("updateRemainingAmount", { handleUpdateRemainingAmount(it) }, RemainingModel::class.java)
        on("movedToMarketplace", { handleMovedToMarketplace(it) }, MoveToMarketResponse::class.java)
        on("updatedBalance", { handleUpdatedBalance(it) }, UpdatedBalanceResponse::class.java)
        on("merchantAccepted", { handleMerchantAccepted(it) }, MerchantAcceptResponse::class.java)
        on("merchantDenied", { handleMerchantDenied(it) }, MerchantDenyResponse::class.java)
        on("popup", { handlePopup(it) }, PopUpModel::class.java)
        on("paymentFailed", { handlePaymentFailed(it) }, Any::class.java)
    }

    private suspend fun requestTyped(action: String, params: JSONObject, classOfT: Class<BaseResponse>): BaseResponse? {
        return requestAs(action, params, classOfT)
    }

    private fun logEvent(action: String, jsonObject: JSONObject) {
        // The input is copied, so callers' objects are not changed by the extra fields.
        val log = JSONObject(jsonObject.toString())
        log.put("status", isConnected())
        log.put("socketId", socketId())
        // User lookups are kept out of the way: if any of them throws, the entry is still logged
        // without user fields.
        try {
            val userInfo = dbSource.getUserIds()
            log.put("fleetId", userInfo["fleetId"])
            log.put("userId", userInfo["userId"])
            log.put("phone", dbSource.getPhone())
        } catch (e: Throwable) {
            // ignore
        }
        AppLogger.logJson(tag, action, log)
    }

    private fun stripSensitiveFields(body: JSONObject): JSONObject {
        val sensitiveFields = arrayOf(
            "verificationDocument",
            "dataObjEncode",
            "cardNumber",
            "cvv",
            "expiredDate",
            "password"
        )
        // Because org.json removes a key that is put with null, these fields are left out of the
        // log entry instead of being logged as null.
        for (field in sensitiveFields) {
            if (body.has(field)) {
                body.put(field, null)
            }
        }
        return body
    }

    /**
     * Replaces the stored bookings with the server's full list, then announces each booking on the
     * bus.
     */
    private suspend fun getAllBooking() {
        try {
            val allBookings = request("getAllBookings", JSONObject(), AllBookingsResponse::class.java)

            // If the server sends no list, the stored bookings are left as they are.
            if (allBookings.data != null) {
                // Clearing first drops local bookings that the server no longer returns.
                dbSource.clearBookings()
                dbSource.saveBookings(allBookings.data!!)
                postBookingUpdates(allBookings.data!!)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Posts one BookStatusEvent per booking, in list order. An exception from any post stops the
     * loop for the rest of the list.
     */
    private fun postBookingUpdates(listBooks: List<Book>) {
        try {
            for (book in listBooks) {
                bus.post(BookStatusEvent(book))
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Starts a register request, or stores it until the socket connects.
     */
    fun register(queries: JSONObject, socketListener: SocketResponse.SocketListener?) {
        // Both are stored before the connection check, so a register made while offline is
        // replayed by onOpen or onReopen.
        listener = socketListener
        pendingQueries = queries

        if (!isConnected()) return

        // The request waits for the last known location; registration still goes ahead when none
        // is available.
        LocationProvider.getInstance(context).getLastLocation {
            // The position is added to the caller's own queries object as [longitude, latitude].
            // For example, lon 101.7 and lat 3.1 become [101.7, 3.1].
            if (it != null) {
                val data = ArrayList<Double>()
                data.add(it.longitude)
                data.add(it.latitude)
                val geoArr = JSONArray(data)
                queries.put("geo", geoArr)
            }

            CoroutineScope(Dispatchers.IO).launch {
                runCatching {
                    // One attempt only. On success the pending state is cleared before
                    // handleAuthor runs, so a later open does not register again.
                    val responseJson = requestOnce("register", queries, SocketResponse::class.java)
                    pendingQueries = null
                    listener = null
                    handleAuthor(queries, responseJson, socketListener)
                }.onFailure {
                    setRegisterFailed(true)
                    handleReturnCode(socketListener, SocketResponse())
                }
            }
        }
    }

    // Stores the session after a successful register; user info is fetched again only when
    // the stored settings or the device language changed
    private suspend fun handleAuthor(queries: JSONObject, response: SocketResponse, socketListener: SocketResponse.SocketListener?) {
        // Any return code other than 1 is passed to handleReturnCode, and no session data is
        // saved.
        if (response.returnCode != 1) {
            handleReturnCode(socketListener, response)
            return
        }
        // The connection is marked authorized before the stored data is refreshed.
        setAuthorized(true)
        val info = response.info!!
        // Device fields come from the register payload rather than the response. They are then
        // copied onto the refreshed user info below.
        if (queries.has("deviceToken")) {
            info.deviceToken = queries.getString("deviceToken")
        }
        if (queries.has("ime")) {
            info.imei = queries.getString("ime")
        }
        if (queries.has("social")) {
            info.provider = queries.getJSONObject("social").getString("provider")
        }
        val rvsSetting = response.rvsSetting
        val savedSetting = dbSource.getRvsSetting()
        // URLs are saved on every successful register, even when the user info is not fetched
        // again.
        dbSource.saveUrls(response.imagesUrl!!, response.tokenMapProvider, response.trackUrl, response.mapUrl)
        val language = Locale.getDefault().language
        // A missing stored language counts as "". So any device language with a non-empty code is
        // treated as a change until the language from info has been saved.
        val isLanguageChanged = language != (dbSource.getLanguage() ?: "")
        // User info is fetched again only if no settings are stored yet, the server settings
        // differ from the stored ones, or the language changed. The settings are saved last, so a
        // failed fetch makes the next register try again.
        if (savedSetting == null || savedSetting.isChanged(rvsSetting) || isLanguageChanged) {
            try {
                val params = JSONObject()
                params.put("userId", info.userId)
                params.put("fleetId", info.fleetId)
                // The fetched profile is overlaid with ids and device fields from the register
                // response, and those values take precedence.
                val userInfo = request("getUserInfo", params, UserInfo::class.java)
                userInfo.userId = info.userId
                userInfo.deviceToken = info.deviceToken
                userInfo.fleetId = info.fleetId
                // The phone format is kept only for logins without a social provider.
                if (info.provider.isNullOrEmpty()) {
                    userInfo.phoneFormat = info.phoneFormat
                }
                userInfo.imei = info.imei
                userInfo.voipAccount = info.voipAccount
                userInfo.provider = info.provider
                userInfo.socialUserId = info.social?.userId
                dbSource.saveUserInfo(userInfo)
                dbSource.saveReferral(userInfo.referral)
                dbSource.saveReferralHistory(userInfo.referralHistory)
                dbSource.saveSmsMarketing(userInfo.smsMarketing)
                dbSource.saveRvsSetting(rvsSetting!!)
            } catch (e: Throwable) {
                if (!dbSource.isLoggedIn()) {
                    handleReturnCode(socketListener, SocketResponse())
                    return
                }
            }
        }
        // Both values are written only when they differ or are present, so an empty language from
        // the server keeps the stored one.
        if (dbSource.getLocationMode() != info.locationMode) {
            dbSource.saveLocationMode(info.locationMode)
        }
        if (!info.language.isNullOrEmpty()) {
            dbSource.saveLanguage(info.language!!)
        }
        // Bookings are reloaded before the main-thread posts, so subscribers to "reconnect" see
        // the fresh booking list.
        getAllBooking()
        // Bus posts and the service start run on the main thread.
        withContext(Dispatchers.Main) {
            try {
                // startService can throw, for example when the app may not start a background
                // service. The exception is swallowed so the events below are still posted.
                context.startService(Intent(context, QUpService::class.java))
            } catch (e: Throwable) {
                // ignore
            }
            bus.post(SocketEvent("reconnect"))
            if (socketListener != null) {
                // The raw response reaches the bus only when register was given a callback.
                // "reconnect" is posted either way.
                bus.post(response)
            }
        }
        // Subscribes to the fleet's inbox topic; the result of the subscription is ignored.
        FirebaseMessaging.getInstance().subscribeToTopic(info.fleetId + "_inbox_p")
            .addOnCompleteListener { }
            .addOnFailureListener { }
    }

    /**
     * Applies side effects for certain return codes, then always posts a "reconnect" event with
     * the code. For example, code 0 while logged in posts "error", rewrites the code to 1, and
     * then posts SocketEvent("reconnect", 1, response).
     */
    private fun handleReturnCode(listener: SocketResponse.SocketListener?, response: SocketResponse) {
        when (response.returnCode) {
            // Code 0 for a user who is logged in is turned into 1, so subscribers keep the stored
            // session instead of treating the register as failed.
            0 -> {
                bus.post(SocketEvent("error"))
                if (dbSource.isLoggedIn()) {
                    response.returnCode = 1
                }
            }
            // These codes end the stored session, if there is one.
            3, 17, 19 -> {
                if (dbSource.isLoggedIn()) {
                    dbSource.logout(context)
                }
            }
            // The connection is closed, and any server URLs in the response are stored for the
            // next connect. FeatureFlags.SOCKET_V2 chooses dispatchv2 over dispatch.
            14 -> {
                disconnect()
                response.info?.let {
                    dbSource.saveServerUrls(
                        if (FeatureFlags.SOCKET_V2) it.dispatchv2 else it.dispatch,
                        it.map,
                        it.report,
                        it.driver_signup,
                        it.serverMenu
                    )
                }
            }
        }

        // Listener callers also receive the raw response on the bus.
        if (listener != null) {
            bus.post(response)
        }

        // Carries the code after any rewrite above.
        bus.post(SocketEvent("reconnect", response.returnCode, response))
    }

    /**
     * Posts a "reconnect" event with code 7 and the ForceUpdate payload when VersionUtils reports
     * minRevSupport as newer than the version string given here.
     */
    private fun checkMinVersion(forceUpdate: ForceUpdate) {
        try {
            if (VersionUtils.isNewerVersion(forceUpdate.minRevSupport!!, "4.6.5605")) {
                bus.post(SocketEvent("reconnect", 7, forceUpdate))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Message Handlers
    private fun handlePickup(os: Array<out Any?>) {
        // Looks up the stored booking by the bare id. If none is found, handlePickupBooking does
        // nothing.
        val bookId = os[0] as String
        val book = dbSource.getBooking(bookId)
        handlePickupBooking(book)
    }

    /**
     * Drop-off updates are applied by handleDropOff with no ack sent.
     */
    private fun handleDrop(os: Array<out Any?>) {
        val response = os[0] as BookDropOffResponse
        handleDropOff(response)
    }

    /**
     * Point pickups are handled by handleArrivedBooking, which ends in the same pickup path as
     * "pickup".
     */
    private fun handlePointPickup(os: Array<out Any?>) {
        val response = os[0] as BookDriverArrivedResponse
        handleArrivedBooking(response)
    }

    /**
     * Most handlers below follow this order: send an ack for the event id first, then hand the
     * payload to BookingNotifier with the stored data.
     */
    private fun handleArrive(os: Array<out Any?>) {
        val response = os[0] as BookDriverArrivedResponse
        ackBooking(response.id)
        BookingNotifier.notifyDriverArrived(response, dbSource, notification, context)
    }

    private fun handleConfirmed(os: Array<out Any?>) {
        val response = os[0] as BookDriverAcceptResponse
        ackBooking(response.id)
        BookingNotifier.notifyDriverAccepted(false, response, dbSource, notification, context)
    }

    private fun handleStartedTrip(os: Array<out Any?>) {
        val r = os[0] as BookStartTripResponse
        ackBooking(r.id)
        BookingNotifier.notifyStartedTrip(r, dbSource, notification, context)
    }

    private fun handleCancel(os: Array<out Any?>) {
        val response = os[0] as BookCancelResponse
        ackBooking(response.id)
        BookingNotifier.notifyCanceled(response, dbSource, notification, context)
    }

    /**
     * A cancel result is applied only with return code 1. The booking is deleted locally, its
     * notification is cleared, and subscribers are told.
     */
    private fun handleCancelResult(os: Array<out Any?>) {
        val response = os[0] as BookCancelResponse
        if (response.returnCode == 1) {
            dbSource.deleteBooking(response.bookId)
            BookingNotifier.clearNotification(context, response.bookId)
            // A placeholder Book with updateStatus -1 carries only the id, so BookStatusEvent
            // subscribers can drop that booking.
            val book = Book()
            book.bookId = response.bookId
            book.updateStatus = -1
            bus.post(response)
            bus.post(BookStatusEvent(book))
            // Runs after the local delete and the bus posts.
            reload(null)
        }
    }

    private fun handleNoDriver(os: Array<out Any?>) {
        val response = os[0] as BookNoDriverResponse
        ackBooking(response.id)
        BookingNotifier.notifyNoDriver(response, dbSource, notification, context)
    }

    private fun handleStoppedDispatch(os: Array<out Any?>) {
        val response = os[0] as BookStopDispatchResponse
        ackBooking(response.id)
        BookingNotifier.notifyStoppedDispatch(response, dbSource, notification, context)
    }

    private fun handleDispatchTimeout(os: Array<out Any?>) {
        val response = os[0] as BookDispatchTimeOutResponse
        ackBooking(response.id)
        BookingNotifier.notifyDispatchTimeout(response, dbSource, notification, context)
    }

    private fun handleCcAssigned(os: Array<out Any?>) {
        val response = os[0] as BookDriverAcceptResponse
        ackBooking(response.id)
        BookingNotifier.notifyDriverAccepted(true, response, dbSource, notification, context)
    }

    private fun handleAccept(os: Array<out Any?>) {
        val response = os[0] as BookDriverAcceptResponse
        ackBooking(response.id)
        BookingNotifier.notifyDriverAccepted(false, response, dbSource, notification, context)
    }

    private fun handleEditBooking(os: Array<out Any?>) {
        val response = os[0] as BookUpdateResponse
        ackBooking(response.id)
        BookingNotifier.notifyBookingUpdated(response, dbSource, notification, context)
    }

    private fun handleUpdateBooking(os: Array<out Any?>) {
        val response = os[0] as BookUpdateResponse
        ackBooking(response.id)
        BookingNotifier.notifyBookingUpdated(response, dbSource, notification, context)
    }

    private fun handleComplete(os: Array<out Any?>) {
        val response = os[0] as BookCompletedResponse
        ackBooking(response.id)
        BookingNotifier.notifyCompleted(response, dbSource, notification, context, false)
    }

    /**
     * The main destination is updated with the driver-edit message, type 1. A null destination is
     * ignored.
     */
    private fun handleUpdateDestination(os: Array<out Any?>) {
        val response = os[0] as BookUpDestinationResponse
        response.destination?.let { updateDestination(response.bookId, it, 1) }
    }

    private fun handleUpdateExtraDestination(os: Array<out Any?>) {
        val response = os[0] as BookUpDestinationResponse
        if (!response.extraDestination.isNullOrEmpty()) {
            // Only the first extra destination is used, and it replaces the whole stored list.
            updateDestination(response.bookId, response.extraDestination!![0], 2)
        }
    }

    /**
     * Same as the main-destination update, but with the dispatcher-edit message (type 3).
     */
    private fun handleUpdateDestinationMd(os: Array<out Any?>) {
        val response = os[0] as BookUpDestinationResponse
        response.destination?.let { updateDestination(response.bookId, it, 3) }
    }

    /**
     * Logs out before disconnecting, then tells the UI through "duplicatedAccount". The payload is
     * ignored.
     */
    private fun handleDuplicatedAccount(os: Array<out Any?>) {
        dbSource.logout(context)
        disconnect()
        bus.post(SocketEvent("duplicatedAccount"))
    }

    private fun handleDoAnything(os: Array<out Any?>) {
        val response = os[0] as DoAnyThingResponse
        // Only "kickOut" actions are acted on. Any other action is ignored.
        if ("kickOut" == response.action) {
            if (response.code == "deleted") {
                // An account deleted by anyone but "passenger" (any letter case) goes through the
                // deleted-account path. A deletion by "passenger", or any other kick-out code,
                // shows the server message instead. Both paths log out and disconnect.
                if (!"passenger".equals(response.deletedBy, ignoreCase = true)) {
                    handleDeletedAccount()
                } else {
                    showDoAnythingMessage(response)
                }
            } else {
                showDoAnythingMessage(response)
            }
        }
    }

    private fun handleNewBooking(os: Array<out Any?>) {
        val response = os[0] as BookNewResponse
        ackBooking(response.id)
        // Only the nested booking info is passed on, not the whole response.
        val book = response.info
        BookingNotifier.notifyNewBooking(book, dbSource, notification, context)
    }

    private fun handleNoShow(os: Array<out Any?>) {
        val response = os[0] as BookNowShowResponse
        ackBooking(response.id)
        BookingNotifier.notifyNoShow(response, dbSource, notification, context)
    }

    private fun handleIncident(os: Array<out Any?>) {
        val response = os[0] as BookIncidentResponse
        ackBooking(response.id)
        BookingNotifier.notifyIncident(response, dbSource, notification, context)
    }

    private fun handleNewInbox(os: Array<out Any?>) {
        val inbox = os[0] as Notification
        ackBooking(inbox.id)
        BookingNotifier.notifyNewInbox(inbox, dbSource, notification, context)
    }

    /**
     * Location updates are forwarded unchanged, with no ack and no storage.
     */
    private fun handleUpdateLocation(os: Array<out Any?>) {
        val event = os[0] as UpdateLocationEvent
        bus.post(event)
    }

    private fun handleForceUpdate(os: Array<out Any?>) {
        val forceUpdate = os[0] as ForceUpdate
        checkMinVersion(forceUpdate)
    }

    /**
     * The new token is stored only when the return code is 1.
     */
    private fun handleTokenMap(os: Array<out Any?>) {
        val response = os[0] as TokenMapResponse
        if (response.returnCode == 1) {
            dbSource.saveTokenMapProvider(response.tokenMapProvider!!)
        }
    }

    private fun handleChangeMethod(os: Array<out Any?>) {
        val response = os[0] as RequestChangeMethodResponse
        ackBooking(response.id)
        BookingNotifier.notifyChangePaymentMethod(response, dbSource, notification, context, false)
    }

    /**
     * The payload is ignored; only the "sos" tag is passed on.
     */
    private fun handleSos(os: Array<out Any?>) {
        reload("sos")
    }

    private fun handleChat(os: Array<out Any?>) {
        val message = os[0] as MessageReceive
        ackBooking(message.id)
        BookingNotifier.notifyChat(message, dbSource, notification, context)
    }

    private fun handleMatched(os: Array<out Any?>) {
        val response = os[0] as BookMatchedResponse
        ackBooking(response.id)
        BookingNotifier.notifyMatched(response, dbSource, notification, context)
    }

    private fun handleTopUp(os: Array<out Any?>) {
        val response = os[0] as TopUpTnGResponse
        ackBooking(response.id)
        BookingNotifier.notifyTopUp(response, notification, context)
    }

    private fun handleDriverTopUp(os: Array<out Any?>) {
        val model = os[0] as DriverTopUpForPaxModel
        ackBooking(model.id)
        BookingNotifier.notifyDriverTopUp(model, notification, context)
    }

    /**
     * Payment and tip results are posted to the bus as they come, with no ack and no notification.
     */
    private fun handlePreauthResult(os: Array<out Any?>) {
        val response = os[0] as RequestBookResponse
        bus.post(response)
    }

    private fun handleTipResult(os: Array<out Any?>) {
        val response = os[0] as RatingResponse
        bus.post(response)
    }

    private fun handlePayOutstandingResult(os: Array<out Any?>) {
        val response = os[0] as PayOutStandingResponse
        bus.post(response)
    }

    private fun handlePayByWallet(os: Array<out Any?>) {
        val model = os[0] as PayTnGModel
        ackBooking(model.id)
        // Acknowledged before the nested response is unwrapped; a null response throws after the
        // ack is sent.
        BookingNotifier.notifyPayByWallet(model.response!!, notification, context, false)
    }

    private fun handlePayOutstandingSuccessful(os: Array<out Any?>) {
        val r = os[0] as PayOutStandingTnGResponse
        bus.post(r)
    }

    private fun handleAddCard(os: Array<out Any?>) {
        val r = os[0] as AddCardSenangpayModel
        bus.post(r)
    }

    /**
     * Wrapped in ChargeIntercityEvent, so subscribers can tell it apart from a plain
     * preauth_result with the same payload class.
     */
    private fun handleChargeIntercity(os: Array<out Any?>) {
        val r = os[0] as RequestBookResponse
        bus.post(ChargeIntercityEvent(r))
    }

    private fun handleArrivedSender(os: Array<out Any?>) {
        val r = os[0] as BookDriverArrivedSenderResponse
        ackBooking(r.id)
        BookingNotifier.notifyArrivedSender(r, dbSource, notification, context)
    }

    private fun handleArrivedBuyer(os: Array<out Any?>) {
        val r = os[0] as BookDriverArrivedBuyerResponse
        ackBooking(r.id)
        BookingNotifier.notifyArrivedBuyer(r, dbSource, notification, context)
    }

    private fun handleArrivedMerchant(os: Array<out Any?>) {
        val r = os[0] as BookDriverArrivedMerchantResponse
        ackBooking(r.id)
        BookingNotifier.notifyArrivedMerchant(r, dbSource, notification, context)
    }

    private fun handleArrivedRecipient(os: Array<out Any?>) {
        val r = os[0] as BookDriverArrivedRecipientResponse
        ackBooking(r.id)
        BookingNotifier.notifyArrivedRecipient(r, dbSource, notification, context)
    }

    private fun handleCollectedGoods(os: Array<out Any?>) {
        val r = os[0] as BookDriverCollectGoodsResponse
        ackBooking(r.id)
        BookingNotifier.notifyCollectedGoods(r, dbSource, notification, context)
    }

    private fun handleCollectedCash(os: Array<out Any?>) {
        val r = os[0] as BookDriverCollectedCashResponse
        ackBooking(r.id)
        BookingNotifier.notifyCollectedCash(r, dbSource, notification, context)
    }

    private fun handleDelivered(os: Array<out Any?>) {
        val r = os[0] as BookDeliveredResponse
        ackBooking(r.id)
        BookingNotifier.notifyDelivered(r, dbSource, notification, context)
    }

    private fun handleAcceptedByAnother(os: Array<out Any?>) {
        val r = os[0] as AnotherAcceptEvent
        ackBooking(r.id)
        BookingNotifier.notifyAcceptedByAnother(r, dbSource, notification, context)
    }

    private fun handleCanceledTrip(os: Array<out Any?>) {
        val r = os[0] as TripCancelResponse
        ackBooking(r.id)
        BookingNotifier.notifyTripCanceled(r, dbSource, notification, context)
    }

    private fun handleUpdateRemainingAmount(os: Array<out Any?>) {
        val r = os[0] as RemainingModel
        ackBooking(r.id)
        BookingNotifier.notifyRemainingAmount(r, dbSource, notification, context)
    }

    private fun handleMovedToMarketplace(os: Array<out Any?>) {
        val r = os[0] as MoveToMarketResponse
        ackBooking(r.id)
        BookingNotifier.notifyMovedToMarketplace(r, dbSource, notification, context)
    }

    /**
     * The balance and top-up notifications get no local data source.
     */
    private fun handleUpdatedBalance(os: Array<out Any?>) {
        val r = os[0] as UpdatedBalanceResponse
        ackBooking(r.id)
        BookingNotifier.notifyUpdatedBalance(r, notification, context)
    }

    private fun handleMerchantAccepted(os: Array<out Any?>) {
        val r = os[0] as MerchantAcceptResponse
        ackBooking(r.id)
        BookingNotifier.notifyMerchantAccepted(r, dbSource, notification, context)
    }

    private fun handleMerchantDenied(os: Array<out Any?>) {
        val r = os[0] as MerchantDenyResponse
        ackBooking(r.id)
        BookingNotifier.notifyMerchantDenied(r, dbSource, notification, context)
    }

    private fun handlePopup(os: Array<out Any?>) {
        val r = os[0] as PopUpModel
        ackBooking(r.id)
        BookingNotifier.showPopup(r, notification, context)
    }

    /**
     * Posts a notify event without looking at the payload.
     */
    private fun handlePaymentFailed(os: Array<out Any?>) {
        bus.post(NotifyEvent(true, NotifyEvent.Action.NOTIFY))
    }

    // Helpers
    private fun ackBooking(bookId: String?) {
        // Sends "ack" with the bare id on an IO coroutine. The calling handler does not wait for
        // it, and a null id is still sent.
        CoroutineScope(Dispatchers.IO).launchCatchError(block = {
            requestRaw("ack", bookId, Any::class.java, false)
        })
    }

    /**
     * Applies a destination change to both the stored booking and the in-memory copy, so the
     * message shown below reflects the new value.
     */
    private fun updateDestination(bookId: String, destination: DestinationModel, type: Int) {
        // An unknown booking id means nothing is changed or shown.
        val book = dbSource.getBooking(bookId) ?: return

        // The type picks what changes and which message is used: 2 replaces the extra destinations
        // with a driver message, 3 sets the main destination with a dispatcher message, and any
        // other value sets the main destination with a driver message.
        val message = when (type) {
            2 -> {
                val list = listOf(destination)
                dbSource.updateExtraDestinations(bookId, list)
                book.extraDestinations = list
                context.getString(R.string.booking_edit_by_driver)
            }
            3 -> {
                val text = context.getString(R.string.booking_edit_by_dispatcher)
                dbSource.updateDestination(bookId, destination)
                book.destination = destination
                text
            }
            else -> {
                val text = context.getString(R.string.booking_edit_by_driver)
                dbSource.updateDestination(bookId, destination)
                book.destination = destination
                text
            }
        }

        // Shown after the store is written, with the updated copy.
        notification.showBookingMessage(book, message)
    }

    /**
     * Marks the booking as status 2, saves it, and shows a status message. A null booking is
     * ignored.
     */
    private fun handlePickupBooking(book: Book?) {
        if (book != null) {
            book.status = 2
            val statusPickup = context.getString(R.string.status_pickup)
            dbSource.saveBooking(book)
            // Bookings flagged superHelper get a delivering message in place of the pickup text.
            val string: String = if (!book.superHelper) {
                context.getString(R.string.ride_status_changed, statusPickup)
            } else {
                context.getString(R.string.booking_status_changed_delivering)
            }
            notification.showBookingMessage(book, string)
        }
    }

    /**
     * Marks the pickup point whose order matches the event as "engaged", then runs the common
     * pickup path. That path also sets the status to 2 and saves the booking with its points.
     */
    private fun handleArrivedBooking(response: BookDriverArrivedResponse) {
        val bookId = response.info?.bookId
        val book = dbSource.getBooking(bookId)
        if (book != null) {
            // A missing info or order matches no point, so only the status change is applied.
            val doPoint: DoPoint? = book.puPoints?.firstOrNull { it.order == response.info?.order }
            if (doPoint != null) {
                doPoint.status = "engaged"
                val points = book.puPoints
                if (points != null) {
                    PointUtils.updatePoint(points, doPoint)
                }
            }
            handlePickupBooking(book)
        }
    }

    /**
     * Handles a drop-off and then shows a status-changed message. The booking id comes from info
     * when info is present, and from the top-level field otherwise.
     */
    private fun handleDropOff(response: BookDropOffResponse) {
        val bookId = if (response.info != null) response.info?.bookId else response.bookId
        val book = dbSource.getBooking(bookId)
        if (book != null) {
            // Chauffeur bookings track drop-off points one by one, and only the last point
            // completes the booking.
            if (book.isChauffeur) {
                val doPoint: DoPoint? = book.doPoints?.firstOrNull { it.order == response.info?.order }
                // Worked out from the point list before the matching point is marked "droppedOff".
                val isLast: Boolean = book.doPoints != null && PointUtils.isLastPoint(book.doPoints!!)
                if (doPoint != null) {
                    doPoint.status = "droppedOff"
                    val points = book.doPoints
                    if (points != null) {
                        PointUtils.updatePoint(points, doPoint)
                    }
                }
                // Status 3 and the new destination are applied only on the last point. Earlier
                // points just save the updated point list.
                if (isLast) {
                    book.status = 3
                    book.destination = response.destination
                }
                dbSource.saveBooking(book)
            } else {
                dbSource.updateDropOff(bookId, response.destination)
                book.destination = response.destination
                book.status = 3
            }
            // Same message for both kinds of booking, shown through showStatusChanged with false.
            val string =
                context.getString(R.string.ride_status_changed, context.getString(R.string.status_drop_off))
            notification.showStatusChanged(book, string, false)
        }
    }

    /**
     * Ends the session and closes the socket before the UI is told through "deletedAccount".
     */
    private fun handleDeletedAccount() {
        dbSource.logout(context)
        disconnect()
        bus.post(SocketEvent("deletedAccount"))
    }

    /**
     * Same shutdown as a deleted account, but the server's message travels with the "doAnything"
     * event for the UI to show.
     */
    private fun showDoAnythingMessage(response: DoAnyThingResponse) {
        dbSource.logout(context)
        disconnect()
        val msg = response.msg
        bus.post(SocketEvent("doAnything", data = msg))
    }
}
