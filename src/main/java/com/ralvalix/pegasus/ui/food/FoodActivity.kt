/*
 * Hosts a Flutter screen and serves as its native side. onCreate registers handlers on four
 * incoming method channels, and createReceiveChannel opens a fifth channel for calls from native
 * code to Dart. Most requests go to the view model, and the LiveData value that comes back is
 * turned into a raw map with toRaw before the reply. Actions that need another screen store the
 * pending MethodChannel.Result in a field and answer it later. Those answers come from
 * onActivityResult, matched by request code (33 for promo, 105 for add card, 1236 for location),
 * or from Otto bus events. Orders either continue to a Stripe or redirect payment, or end in
 * handleBookCreated, which opens the booking details and finishes this activity.
 */
package com.ralvalix.pegasus.ui.food

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.ListView
import android.widget.TimePicker
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.ralvalix.pegasus.AppActivity2
import com.ralvalix.pegasus.ui.book.detail.MyBookDetailActivity
import com.ralvalix.pegasus.ui.card.AddCardActivity
import com.ralvalix.pegasus.ui.feed_detail.FeedDetailActivity
import com.ralvalix.pegasus.ui.location.LocationActivity
import com.ralvalix.pegasus.ui.payment_pending.PaymentPendingActivity
import com.ralvalix.pegasus.ui.promo.PromoActivity
import com.ralvalix.pegasus.ui.wallet.topup.TopupActivity
import com.qupworld.applecabs.R
import com.squareup.otto.Subscribe
import com.stripe.android.PaymentConfiguration
import com.stripe.android.Stripe
import io.flutter.embedding.android.FlutterFragment
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Calendar
import java.util.Date
import unnamed.AddCardRequest
import unnamed.AppLogger
import unnamed.BookEvent
import unnamed.BookPresenter
import unnamed.BookStatusEvent
import unnamed.CreditCard
import unnamed.CurrencyFormatter
import unnamed.DartChannel
import unnamed.DateUtils
import unnamed.DeepLinkAction
import unnamed.DeepLinkChannel
import unnamed.DeliverySetting
import unnamed.DestinationModel
import unnamed.ErrorCode
import unnamed.EtaResponse
import unnamed.FoodAction
import unnamed.FoodChannel
import unnamed.FoodViewModel
import unnamed.HashMapDeserializer
import unnamed.HomeChannel
import unnamed.LoadingEvent
import unnamed.PaymentMethodAdapter
import unnamed.PaymentsResponse
import unnamed.PriceItem
import unnamed.Promo
import unnamed.PromoAdapter
import unnamed.PromoClearedEvent
import unnamed.PromoCodeDialog
import unnamed.PromoIntent
import unnamed.ReceiveAction
import unnamed.ResponseError
import unnamed.TemplateMessageDialog
import unnamed.ValidateResponse
import unnamed.WalletEvent
import unnamed.addFragment
import unnamed.confirmPayment
import unnamed.createBottomSheetDialog
import unnamed.formatTemplate
import unnamed.handlePaymentResult
import unnamed.hide
import unnamed.onClick
import unnamed.openPaymentUrl
import unnamed.openUrl
import unnamed.show
import unnamed.showErrorAlert
import unnamed.showErrorDialog
import unnamed.showErrorMessage
import unnamed.showSuccess
import unnamed.showSuccessMessage
import unnamed.showWarning
import unnamed.sortPromos
import unnamed.toIntent
import unnamed.toPriceItem
import unnamed.toRaw

/**
 * Hosts the Flutter delivery module and answers the calls on its method channels.
 */
class FoodActivity : AppActivity2<FoodViewModel>() {

    companion object {
        /**
         * Builds the launch intent. onCreate reads "jobType" back and falls back to "food" when it
         * is absent; getDeepLink reads "merchantId".
         */
        fun createIntent(context: Context, jobType: String, merchantId: String?): Intent {
            return Intent(context, FoodActivity::class.java)
                .putExtra("jobType", jobType)
                .putExtra("merchantId", merchantId)
        }
    }

    /**
     * Holds the last sheet shown by showPaymentMethods. That method cancels the previous sheet
     * before it shows a new one, and the request 105 branch of onActivityResult checks whether
     * this sheet is still showing.
     */
    var paymentMethodsBottomSheet: BottomSheetDialog? = null

    /** Pending reply of a location search. */
    var locationResult: MethodChannel.Result? = null

    /**
     * Replaced from the launch intent in onCreate before the channels are registered. It picks the
     * Flutter engine, chooses between food and delivery flags, and is passed to most view model
     * loads.
     */
    var jobType = "food"

    /** Pending reply of a promo request. */
    var promoResult: MethodChannel.Result? = null

    /** Pending reply of a payment method selection. */
    var paymentMethodResult: MethodChannel.Result? = null

    /** Pending reply of an order creation. */
    var orderResult: MethodChannel.Result? = null

    /**
     * handlePromoResult dereferences promoAdapter with !! whenever promoListDialog is showing, so
     * both must be set together.
     */
    var promoAdapter: PromoAdapter? = null
    var promoListDialog: BottomSheetDialog? = null
    var promoAlertDialog: PromoCodeDialog? = null
    /**
     * Set only by setupStripe. Once it is set, onActivityResult hands every result to its
     * handlePaymentResult before the request-code cases run.
     */
    var stripe: Stripe? = null

    /**
     * Records every promo passed to sendPromoResult, null included. It goes to PromoActivity as
     * the current choice and is sent again when PromoActivity is cancelled.
     */
    var mSelectedPromo: Promo? = null

    /// Destination Object that Received From Location
    var mSelectedDestination: DestinationModel? = null

    // MARK: - Method Channel Helpers

    /**
     * Handler for [MethodCall.method] in [DartChannel.REQUEST].
     */
    private fun methodHandler(call: MethodCall, result: MethodChannel.Result) {
        // Each branch must answer result exactly once, now or later from a LiveData observer.
        // Unknown method names are answered with true so that the Dart future completes.
        AppLogger.log("methodHandler - request: ", "${call.method} - ${call.arguments}")
        when (call.method) {
            FoodChannel.MERCHANT.rawValue -> getMerchant(call.arguments, result)
            FoodChannel.MERCHANTS.rawValue -> getMerchants(call.arguments, result)
            FoodChannel.ATTRIBUTES.rawValue -> getAttributes(call.arguments, result)
            FoodChannel.GET_MENU.rawValue -> getMenu(call.arguments, result)
            FoodChannel.GET_ETA.rawValue -> getEta(call.arguments, result)
            FoodChannel.CREATE_ORDER.rawValue -> createOrder(call.arguments, result)
            // The whole call is passed here because loadHomeMerchants casts call.arguments to a
            // map itself.
            FoodChannel.HOME_MERCHANTS.rawValue -> getHomeMerchants(call, result)
            else -> result.success(true)
        }
    }

    /**
     * Handler for [MethodCall.method] in [DartChannel.ACTION].
     */
    private fun actionMethodHandler(call: MethodCall, result: MethodChannel.Result) {
        AppLogger.log("methodHandler - action: ", call.method)
        when (call.method) {
            FoodAction.SEARCH_LOCATION.rawValue -> searchLocation(call.arguments, result)
            FoodAction.GET_LOCATION.rawValue -> requestCurrentLocation(result)
            FoodAction.PAYMENT_METHOD.rawValue -> showPaymentMethods(result)
            FoodAction.GET_PAYMENT_METHOD.rawValue -> paymentMethod(result)
            // changePromoCode stores the result in promoResult before anything can throw. Any
            // Throwable is dropped here, and a later sendPromoResult can still answer the call.
            FoodAction.CHANGE_PROMO_CODE.rawValue -> {
                try {
                    changePromoCode(call.arguments, result)
                } catch (e: Throwable) {
                }
            }
            FoodAction.CHANGE_PICKUP_TIME.rawValue -> showPickupTimePicker(call.arguments, result)
            FoodAction.GET_SETTINGS.rawValue -> getSettings(result)
            FoodAction.CHECK_AUTO_APPLY_PROMO.rawValue -> checkAutoApplyPromo(result)
            FoodAction.GET_DEEP_LINK.rawValue -> getDeepLink(result)
            // finish only schedules destruction, so the reply after it is still delivered.
            FoodAction.EXIT.rawValue -> {
                finish()
                result.success(true)
            }
            else -> result.success(true)
        }
    }

    /**
     * Handler for [MethodCall.method] in [DeepLinkChannel.ACTION].
     */
    private fun handleDeepLinkAction(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            DeepLinkAction.OPEN_WEB_URL.rawValue -> {
                // The arguments must be a list whose first element is the URL; any other shape
                // throws a ClassCastException on this line.
                val url = (call.arguments as ArrayList<*>)[0].toString()
                // Request code 1 has no case in onActivityResult, so the result of that screen is
                // not handled there.
                startActivityForResult(FeedDetailActivity.createIntent(this, url), 1)
                result.success(true)
            }
            DeepLinkAction.OPEN_DEEP_LINK_URL.rawValue -> {
                var url = (call.arguments as ArrayList<*>)[0].toString()
                // Links of the shared scheme are opened with the scheme of this app.
                if (url.startsWith("sampleapp://")) {
                    url = url.replace("sampleapp", "demotaxi_x".replace("_", ""))
                }
                // toIntent is called twice, once to test and once to start. When no intent can be
                // built the link is dropped, and the call still answers true.
                if (url.toIntent(this) != null) {
                    startActivity(url.toIntent(this))
                }
                result.success(true)
            }
        }
    }

    /**
     * Handler for [MethodCall.method] in [DeepLinkChannel.REQUEST].
     */
    private fun handleHomeRequest(call: MethodCall, result: MethodChannel.Result) {
        // A null home payload becomes an error through replyResult. Every other method name on
        // this channel is answered with true.
        if (call.method == HomeChannel.GET_HOME.rawValue) {
            mViewModel!!.loadHome(jobType).observe(this) {
                replyResult(result, it)
            }
        } else {
            result.success(true)
        }
    }

    /**
     * Binds each channel name on the engine's binary messenger to its handler. Setting a handler
     * replaces any earlier handler for that name on the same messenger. onCreate calls this before
     * super.onCreate.
     */
    private fun registerMethodChannels() {
        val engine = flutterEngine(jobType)
        MethodChannel(engine.dartExecutor.binaryMessenger, DartChannel.REQUEST.rawValue)
            .setMethodCallHandler { call, result ->
                methodHandler(call, result)
            }
        MethodChannel(engine.dartExecutor.binaryMessenger, DartChannel.ACTION.rawValue)
            .setMethodCallHandler { call, result ->
                actionMethodHandler(call, result)
            }
        MethodChannel(engine.dartExecutor.binaryMessenger, DeepLinkChannel.ACTION.rawValue)
            .setMethodCallHandler { call, result ->
                handleDeepLinkAction(call, result)
            }
        MethodChannel(engine.dartExecutor.binaryMessenger, DeepLinkChannel.REQUEST.rawValue)
            .setMethodCallHandler { call, result ->
                handleHomeRequest(call, result)
            }
    }

    /**
     * Builds a new MethodChannel object for RECEIVE on each call. onBackPressed and
     * sendPaymentMethodUpdate use it to call into Dart.
     */
    fun createReceiveChannel(): MethodChannel {
        val engine = flutterEngine(jobType)
        return MethodChannel(engine.dartExecutor.binaryMessenger, DartChannel.RECEIVE.rawValue)
    }

    // MARK: - Promise Responses

    private fun replyResult(result: MethodChannel.Result, data: Any?) {
        // A null value becomes a Dart error with the code "error"; anything else is converted with
        // toRaw.
        if (data == null)
            result.error("error", null, null)
        else
            result.success(data.toRaw())
    }

    private fun replyWithEta(result: MethodChannel.Result, data: EtaResponse?) {
        // Unlike replyResult, a missing ETA answers true rather than an error.
        if (data == null) result.success(true)
        else result.success(data.toRaw())
    }

    /**
     * Used for home merchants: a null map becomes an error, and a present one is sent raw.
     */
    private fun replyWithMap(result: MethodChannel.Result, data: HashMap<*, *>?) {
        if (data == null)
            result.error("error", null, null)
        else
            result.success(data.toRaw())
    }

    /**
     * Reply with additional information about merchants
     */
    private fun replyAttributes(result: MethodChannel.Result, data: Any?) {
        // This helper and the menu, merchant and merchants helpers below all answer an empty map
        // for null. Dart therefore gets an empty result instead of an error when a load fails.
        if (data != null) {
            result.success(data.toRaw())
        } else {
            result.success(HashMap<String, Any>())
        }
    }

    /**
     * Reply information/details about menu
     */
    private fun replyMenu(result: MethodChannel.Result, data: HashMap<*, *>?) {
        if (data != null) result.success(data.toRaw())
        else result.success(HashMap<String, Any>())
    }

    /**
     * Reply information/details about merchant
     */
    private fun replyMerchant(result: MethodChannel.Result, data: Any?) {
        if (data != null) result.success(data.toRaw())
        else result.success(HashMap<String, Any>())
    }

    /**
     * Reply a list of merchants
     */
    private fun replyMerchants(result: MethodChannel.Result, data: Any?) {
        if (data != null) result.success(data.toRaw())
        else result.success(HashMap<String, Any>())
    }

    // MARK: - Event Receiver

    //receive from wallet
    @Subscribe
    fun onWalletEvent(event: WalletEvent) {
        // The view model turns the wallet event into an action result. orderResult may be null,
        // and then the replies inside handleActionResult are skipped through ?. calls.
        mViewModel!!.handleWalletEvent(this, event).observe(this) {
            handleActionResult(it, orderResult)
        }
    }

    @Subscribe
    fun onPromoSelected(promo: Promo) {
        // Answers any pending promo request with the promo posted on the bus.
        sendPromoResult(promo)
    }

    @Subscribe
    fun onPromoCleared(event: PromoClearedEvent) {
        // Because isOptional is false, a cleared promo answers "success" with no data.
        sendPromoResult(null)
    }

    // MARK: - Payment

    fun setupStripe(result: BookPresenter.Result) {
        // Returns without any message when no gateway is set; an empty public key shows error_415
        // and stops. The key configures PaymentConfiguration, and the Stripe client is built from
        // the publishable key read back from that configuration. clientSecret!! relies on
        // handleActionResult calling this only when the secret is non-empty.
        val gateway = mViewModel!!.paymentSettings().gateway() ?: return
        val publicKey = gateway.publicKey
        if (publicKey.isNullOrEmpty()) {
            showErrorDialog(R.string.error_415)
            return
        }
        PaymentConfiguration.init(this, publicKey)
        val stripe = Stripe(this, PaymentConfiguration.getInstance(this).publishableKey)
        this.stripe = stripe
        confirmPayment(stripe, result.clientSecret!!)
    }

    //// handle action result
    fun handleActionResult(data: Any?, result: MethodChannel.Result?) {
        // Dispatches on the runtime type. For a payment result, Dart is told "failed" at once
        // while payment goes on natively, with clientSecret taking priority over redirectUrl. A
        // String is shown as a message, and an Int goes through showErrorCode. Anything else, null
        // included, only answers "failed".
        when (data) {
            is BookPresenter.Result -> {
                replyFailed(result)
                if (!data.clientSecret.isNullOrEmpty()) {
                    setupStripe(data)
                } else if (!data.redirectUrl.isNullOrEmpty()) {
                    openPaymentUrl(data.redirectUrl)
                }
            }
            is BookEvent -> handleBookCreated(data, result)
            is String -> {
                showError(data)
                replyFailed(result)
            }
            is Int -> {
                showErrorCode(data)
                replyFailed(result)
            }
            else -> replyFailed(result)
        }
    }

    private fun startAddCard() {
        // Needs a payment gateway. A missing "credit" gateway counts as Stripe, so the public key
        // is still required. For example, cardGateway null gives "Stripe" == "Stripe", and an
        // empty key shows error_415. Otherwise AddCardActivity starts with request code 105.
        val gateway = mViewModel!!.paymentSettings().gateway() ?: return
        val cardGateway = mViewModel!!.paymentGateway("credit")
        if ("Stripe" == (if (cardGateway != null) cardGateway.gateway else "Stripe")) {
            if (gateway.publicKey.isNullOrEmpty()) {
                showErrorMessage(R.string.error_415, false)
                return
            }
        }
        startActivityForResult(AddCardActivity.createIntent(this, AddCardRequest(gateway, false)), 105)
    }

    fun searchLocation(data: Any?, result: MethodChannel.Result) {
        // The first list element is a map that is round-tripped through Gson JSON into a
        // DestinationModel, with HashMapDeserializer registered for nested maps. Without a map the
        // call answers true and no screen opens. Otherwise the result waits in locationResult
        // until request 1236 returns.
        val list = data as? ArrayList<*>
        val body = list?.get(0) as? HashMap<*, *>
        val destination: DestinationModel? = if (body == null) {
            null
        } else {
            val gson = GsonBuilder().registerTypeAdapter(HashMap::class.java, HashMapDeserializer()).create()
            gson.fromJson<DestinationModel>(gson.toJson(body), object : TypeToken<DestinationModel>() {}.type)
        }
        if (destination == null) {
            result.success(true)
            return
        }
        locationResult = result
        startActivityForResult(
            LocationActivity.createIntent(
                this, LocationActivity.Direction.TO, null, destination,
                showCurrentLocation = false, showSavedPlaces = true, isDelivery = true
            ),
            1236
        )
    }

    fun sendPaymentMethodUpdate(data: HashMap<String, Any>) {
        // Pushes the selected method to Dart. A reply of false finishes this activity, and errors
        // or a missing handler are ignored.
        createReceiveChannel().invokeMethod(ReceiveAction.UPDATE_PAYMENT_METHOD.rawValue, data, object : MethodChannel.Result {
            override fun success(result: Any?) {
                if (result == false) finish()
            }

            override fun error(code: String, message: String?, details: Any?) {}

            override fun notImplemented() {}
        })
    }

    /**
     * Clears paymentMethodResult first, so no other path answers the same call, and stores the
     * selection in the view model even when it is null. With a selection, a pending call gets the
     * method map; with no call waiting, the map is pushed through the receive channel. A null
     * selection answers a pending call with the error code "error/ignore", and any Throwable from
     * that reply is dropped.
     */
    private fun selectPaymentMethod(selected: CreditCard?, result: MethodChannel.Result?) {
        paymentMethodResult = null
        mViewModel!!.setSelectedPaymentMethod(selected)
        if (selected != null) {
            val data = paymentMethodObject(selected)
            if (result != null)
                result.success(data)
            else
                sendPaymentMethodUpdate(data)
        } else if (result != null) {
            try {
                result.error("error/ignore", null, null)
            } catch (e: Throwable) {
            }
        }
    }

    // MARK: - Checking Promotion

    /**
     * Handle promo result from [PromoActivity] or after request promo validation.
     */
    fun handlePromoResult(promo: Promo?, method: String?, data: Any?) {
        // For "checkPromotionCode", both promo dialogs close and the pending call is answered. For
        // any other method, an open list dialog gets the promo added and selected so the user
        // stays in the list. With no list open, the promo is validated, and the result comes back
        // here through handlePromoResponse.
        hideProgress()
        if ("checkPromotionCode" == method) {
            promoAlertDialog?.cancel()
            promoListDialog?.cancel()
            sendPromoResult(promo)
        } else {
            val promoList = promoListDialog
            if (promoList != null && promoList.isShowing) {
                promoAlertDialog?.cancel()
                val realAdapter: PromoAdapter = promoAdapter!!
                realAdapter.add(promo)
                // getPosition returns -1 when the promo is absent, so the row is selected only for
                // a real index.
                val index = realAdapter.getPosition(promo)
                if (index != -1) realAdapter.select(index)
                showSuccessMessage(R.string.add_promo_success, false)
            } else {
                showSuccessMessage(R.string.add_promo_success, false)
                validatePromo(promo, data)
            }
        }
    }

    /**
     * A null item answers true. Otherwise the item becomes mSelectedDestination, and the reply
     * carries the raw model, the short address in the view model's format and the label from
     * addressLabel.
     */
    private fun replyWithAddress(item: DestinationModel?, result: MethodChannel.Result) {
        if (item == null) {
            result.success(true)
            return
        }
        this.mSelectedDestination = item
        val data = HashMap<String, Any?>()
        data["data"] = item.toRaw()
        data["shortAddress"] = item.shortAddress(mViewModel!!.addressFormat())
        data["addressType"] = addressLabel(item)
        result.success(data)
    }

    /**
     * Validates the first referral promo of [list], if there is one.
     */
    fun applyReferralPromo(list: List<Promo>?) {
        // Keeps the promos whose trimmed customer type equals "referral" ignoring case (for
        // example " Referral " matches and "normal" does not), sorts them and takes the first. An
        // empty list throws on index 0, which is caught, so promo stays null. validatePromo(null)
        // then answers "success" with no data.
        var promo: Promo? = null
        val referralPromos = if (list == null) {
            null
        } else {
            sortPromos(list.filter {
                "referral".equals(it.promoCustomerType?.trim(), ignoreCase = true)
            })
        }
        if (referralPromos != null) {
            try {
                promo = referralPromos[0]
            } catch (e: Throwable) {
            }
        }
        validatePromo(promo, null, true)
    }

    /**
     * Send promo result back to caller.
     */
    fun sendPromoResult(promo: Promo?, isOptional: Boolean = false) {
        // Records the promo even when no call is waiting. The pending call is cleared before the
        // reply, so it is answered once. isOptional matters only for null: null with isOptional
        // gives "error/ignore", and null without it gives "success" with no data.
        mSelectedPromo = promo // Save current selected promo.
        val nonNullResult = this.promoResult ?: return
        this.promoResult = null
        // Prepare data object.
        val data = HashMap<String, Any?>()
        if (promo != null) {
            data["status"] = "success"
            data["data"] = promo.toRaw()
        } else {
            data["status"] = if (isOptional) "error/ignore" else "success"
        }
        // Reply
        nonNullResult.success(data)
    }

    fun handleBookCreated(event: BookEvent, result: MethodChannel.Result?) {
        // Clears orderResult and posts loading and status events. It then opens the booking
        // details with CLEAR_TOP and CLEAR_TASK and finishes. When preAuthorizedAmount is above
        // 0.0 (for example 12.5), the formatted amount is shown first and the reply and navigation
        // wait for that dialog's callback; at 0.0 they happen at once.
        orderResult = null
        val book = event.book
        bus.post(LoadingEvent(true))
        book.updateStatus = -6
        bus.post(BookStatusEvent(book))
        val eventBody = HashMap<String, Any>()
        eventBody["status"] = "success"
        val intent = Intent(this, MyBookDetailActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .putExtra("bookId", book.bookId)
        if (book.preAuthorizedAmount > 0.0) {
            val message = getString(
                R.string.pre_auth_pax_success,
                CurrencyFormatter.format(book.currencyISO, book.preAuthorizedAmount)
            )
            showSuccess(message) {
                result?.success(eventBody)
                startActivity(intent)
                finish()
            }
        } else {
            result?.success(eventBody)
            startActivity(intent)
            finish()
        }
    }

    @SuppressLint("InflateParams")
    fun showPickupTimePicker(data: Any?, result: MethodChannel.Result) {
        // The optional first argument is a date string parsed by DateUtils to preset both pickers;
        // without it they start at the current date and time.
        val list = data as? ArrayList<*>
        val selectedTime = list?.get(0)
        val dialog = createBottomSheetDialog()
        val contentView = layoutInflater.inflate(R.layout.dialog_date_time_picker, null)
        val datePicker = contentView.findViewById<DatePicker>(R.id.datePicker)
        val timePicker = contentView.findViewById<TimePicker>(R.id.timePicker)
        timePicker.setIs24HourView(mViewModel!!.is24HourFormat())
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE))
        var year = calendar.get(Calendar.YEAR)
        var month = calendar.get(Calendar.MONTH)
        var day = calendar.get(Calendar.DAY_OF_MONTH)
        var hour = calendar.get(Calendar.HOUR_OF_DAY)
        var minute = calendar.get(Calendar.MINUTE)
        if (selectedTime != null) {
            calendar.time = DateUtils.parse(selectedTime.toString())
            year = calendar.get(Calendar.YEAR)
            month = calendar.get(Calendar.MONTH)
            day = calendar.get(Calendar.DAY_OF_MONTH)
            hour = calendar.get(Calendar.HOUR_OF_DAY)
            minute = calendar.get(Calendar.MINUTE)
        }
        timePicker.currentHour = hour
        timePicker.currentMinute = minute
        datePicker.init(year, month, day, null)
        // Latest bookable day, counted in days from now.
        val maxTime = mViewModel!!.maxBookingDays() * 24 * 3600 * 1000
        if (maxTime != 0L) {
            datePicker.maxDate = maxTime + Date().time
        }
        // Missing flags fall back to a default Flags(). The destructuring takes its second and
        // third components as bookNow and bookLater.
        val flags = if ("food".equals(jobType, ignoreCase = true)) {
            mViewModel!!.foodFlags() ?: DeliverySetting.Flags()
        } else {
            mViewModel!!.deliveryFlags() ?: DeliverySetting.Flags()
        }
        val (_, bookNow, bookLater) = flags
        val btnYes = contentView.findViewById<Button>(R.id.btnYes)
        // Set once a button has replied, so that dismissing does not reply again.
        var replied = false
        btnYes.onClick {
            // Seconds are set to 0. The date is formatted by DateUtils and sent as data with
            // "success".
            calendar.set(
                datePicker.year,
                datePicker.month,
                datePicker.dayOfMonth,
                timePicker.currentHour,
                timePicker.currentMinute,
                0
            )
            replied = true
            val date = calendar.time
            val response = HashMap<String, Any?>()
            response["data"] = DateUtils.format(date)
            response["status"] = "success"
            result.success(response)
            dialog.cancel()
        }
        val btnNo = contentView.findViewById<Button>(R.id.btnNo)
        btnNo.setText(R.string.asap)
        // The ASAP button answers "success" with no data field.
        btnNo.onClick {
            replied = true
            val response = HashMap<String, Any?>()
            response["status"] = "success"
            result.success(response)
            dialog.cancel()
        }
        // When both flags are false, both buttons are hidden and only a dismissal can answer, with
        // "error/ignore".
        if (!bookLater) {
            btnYes.hide()
        }
        if (!bookNow) {
            btnNo.hide()
        }
        dialog.setContentView(contentView)
        // This listener also runs after dialog.cancel() in either button, so each button sets
        // replied first to keep the call from being answered a second time. A plain dismissal
        // answers "error/ignore".
        dialog.setOnDismissListener {
            if (!replied) {
                val response = HashMap<String, Any?>()
                response["status"] = "error/ignore"
                result.success(response)
            }
        }
        dialog.show()
        // The content view's parent carries the BottomSheetBehavior. Setting STATE_EXPANDED opens
        // the sheet fully after show.
        val behavior = ((contentView?.parent as View?)?.layoutParams as CoordinatorLayout.LayoutParams?)?.behavior
        if (behavior != null && behavior is BottomSheetBehavior<*>) {
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    fun showNoRateError() {
        showErrorDialog(R.string.error_book_with_no_rate) {}
    }

    fun showErrorCode(intCode: Int) {
        // Known codes open their own dialogs. Code 23 goes through showResponseError with
        // returnCode -1, and code 12 first loads outstanding payments. Any other code is used as a
        // string resource id, and a failed lookup is caught so nothing is shown.
        when (intCode) {
            6 -> showNoRateError()
            7 -> showRequiredCC()
            21 -> showBadDelivery()
            23 -> {
                val error = ResponseError()
                error.returnCode = -1
                showResponseError(error)
            }
            29 -> showLimitItemError()
            31 -> showWalletLow()
            11 -> showWalletWarning()
            12 -> {
                mViewModel!!.loadOutstandingPayments().observe(this) {
                    handleOutstandingPayments(it)
                }
            }
            13 -> showErrorMessage(R.string.route_not_supported, false)
            14 -> showErrorMessage(R.string.destination_must_diffirent_country, false)
            15 -> showErrorMessage(R.string.destination_out_of_service, false)
            16 -> showErrorMessage(R.string.extra_different_pickup, false)
            17 -> showErrorMessage(R.string.extra_destination_are_same, false)
            18 -> showErrorMessage(R.string.extra_destination_out_of_service, false)
            19 -> showErrorMessage(R.string.extra_not_suitable_for_route, false)
            else -> {
                try {
                    showError(getString(intCode))
                } catch (e: Throwable) {
                }
            }
        }
    }

    private fun showRequiredCC() {
        // With a server template, the message is filled with the company name and support contact,
        // and links open through toIntent. Without one, a plain message is shown and the add-card
        // flow starts.
        val messageTemplate = mViewModel!!.messageTemplate("error_required_credit_card")
        if (messageTemplate != null) {
            val message = messageTemplate.message
            val supportContact = mViewModel!!.supportContact()
            val detail = formatTemplate(
                message,
                companyName = mViewModel!!.companyName(),
                supportContact = supportContact
            )
            TemplateMessageDialog(
                this,
                messageTemplate,
                detail,
                { url: String -> startActivity(url.toIntent(this)) },
                {}
            ).show()
        } else {
            val message = getString(R.string.error_required_credit_card)
            showError(message)
            startAddCard()
        }
    }

    private fun showWalletLow() {
        showErrorAlert(getString(R.string.error_merchant_wallet_low), false)
    }

    private fun showBadDelivery() {
        showErrorAlert(getString(R.string.error_address_delivery_no_service), false)
    }

    //show transaction outstanding show messages
    private fun handleOutstandingPayments(response: PaymentsResponse?) {
        // Shows nothing when there are no outstanding bookings. Both the template dialog and the
        // fallback warning lead to PaymentPendingActivity with the same response.
        val payments = response?.response?.listBooking
        if (payments.isNullOrEmpty())
            return
        val appName = getString(R.string.app_name)
        val messageTemplate = mViewModel!!.messageTemplate("warning_outstading_payment")
        if (messageTemplate != null) {
            val message = messageTemplate.message
            val supportContact = mViewModel!!.supportContact()
            val detail = formatTemplate(
                message,
                companyName = mViewModel!!.companyName(),
                supportContact = supportContact
            )
            TemplateMessageDialog(
                this,
                messageTemplate,
                detail,
                { url: String -> startActivity(url.toIntent(this)) },
                { startActivity(PaymentPendingActivity.createIntent(this, response)) }
            ).show()
        } else {
            /// Fallback to use the default warning and layout ...
            val defaultMessage = getString(R.string.warning_outstading_payment, appName)
            showWarning(defaultMessage, R.string.cancel, R.string.pay_now) {
                startActivity(PaymentPendingActivity.createIntent(this, response))
            }
        }
    }

    fun changePromoCode(data: Any?, result: MethodChannel.Result) {
        // The call is stored before queries are built. Null queries answer "error/ignore";
        // otherwise PromoActivity opens with request code 33, the current promo and the payment
        // method. The call is answered later by the bus events or by a cancel in onActivityResult.
        this.promoResult = result
        val queries = mViewModel!!.buildPromoQueries(data, jobType)
        if (queries == null) {
            sendPromoResult(null, true)
            return
        }
        val query = queries.toString()
        val paymentMethod = mViewModel!!.currentPaymentMethod()
        val request = PromoIntent("new_book", query, mSelectedPromo, paymentMethod)
        startActivityForResult(PromoActivity.createIntent(this, request), 33)
    }

    fun showLimitItemError() {
        // With a limit setting, the message includes the amount in its currency; without one, the
        // unformatted string is used.
        val amountSetting = mViewModel!!.limitItemValue()
        val message = if (amountSetting != null)
            getString(
                R.string.error_limit_item_value,
                CurrencyFormatter.format(amountSetting.currencyISO, amountSetting.value)
            )
        else
            getString(R.string.error_limit_item_value)
        showSuccess(message) {}
    }

    fun checkAutoApplyPromo(result: MethodChannel.Result) {
        // The result is stored only once promotions have loaded. When auto-apply is on, the first
        // referral promo is validated; otherwise the call gets "success" with no promo.
        mViewModel!!.loadPromotions().observe(this) {
            this.promoResult = result
            if (mViewModel!!.shouldAutoApplyReferral()) {
                applyReferralPromo(it?.list)
            } else {
                sendPromoResult(null, false)
            }
        }
    }

    @SuppressLint("InflateParams")
    fun showWalletWarning() {
        val dialog = createBottomSheetDialog()
        val contentView = layoutInflater.inflate(R.layout.wallet_warning_dialog, null)
        val btnTopupNow = contentView.findViewById<View>(R.id.btnTopupNow)
        val btnChangeMethod = contentView.findViewById<View>(R.id.btnChangeMethod)
        val btnCancel = contentView.findViewById<View>(R.id.btnCancel)
        // Top-up is offered only when the view model allows it; it sets the top-up currency before
        // opening TopupActivity. Change method reopens the payment sheet with no pending call, so
        // the choice is pushed to Dart through sendPaymentMethodUpdate.
        if (mViewModel!!.canTopupWallet()) {
            btnTopupNow.show()
            btnTopupNow.onClick {
                dialog.cancel()
                mViewModel!!.setTopupCurrency(mViewModel!!.currency())
                startActivity(TopupActivity.createIntent(this, null, 1))
            }
        }
        btnChangeMethod.onClick {
            dialog.cancel()
            showPaymentMethods(null)
        }
        btnCancel.onClick {
            hideProgress()
            dialog.cancel()
        }
        dialog.setContentView(contentView)
        dialog.show()
        val behavior = ((contentView?.parent as View?)?.layoutParams as CoordinatorLayout.LayoutParams?)?.behavior
        if (behavior != null && behavior is BottomSheetBehavior<*>) {
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    @SuppressLint("InflateParams")
    private fun showPaymentMethods(result: MethodChannel.Result?) {
        // The new call replaces any stored one, and an open sheet is cancelled before a new one is
        // built. CreditCard.sortByOrder gets a copy of the methods and the type order 0, 2, 21, 6,
        // 20.
        paymentMethodResult = result
        paymentMethodsBottomSheet?.cancel()

        // Ordering by payment type.
        val data = ArrayList(mViewModel!!.paymentMethods())
        CreditCard.sortByOrder(false, data, listOf(0, 2, 21, 6, 20))

        val dialog = createBottomSheetDialog()
        // The sheet cannot be cancelled by back or an outside touch, so it closes only through
        // Apply or Cancel. Both of these answer through selectPaymentMethod.
        dialog.setCancelable(false)
        val contentView = layoutInflater.inflate(R.layout.list_methods_dialog, null)

        val showCash = mViewModel!!.showCash()
        val showCreditCard = mViewModel!!.showCreditCard()
        val adapter = PaymentMethodAdapter(this, cashEnabled = showCash, cardEnabled = showCreditCard)
        adapter.clear()
        adapter.addAll(data)
        adapter.setPrice(limitItemAmount)
        val selected = mViewModel!!.defaultPaymentMethod()
        // A null default preselects row 0. A default missing from the list gives indexOf -1.
        adapter.selectItem(if (selected != null) data.indexOf(selected) else 0)
        val btnApply = contentView.findViewById<View>(R.id.btnApply)
        val tvAddCard = contentView.findViewById<View>(R.id.tvAddCard)
        if (mViewModel!!.canAddCard()) tvAddCard.show()
        else tvAddCard.hide()
        tvAddCard.onClick { startAddCard() }
        val btnCancel = contentView.findViewById<View>(R.id.btnCancel)
        // Apply is enabled only while a row is selected, and this is checked again on every row
        // click.
        btnApply.isEnabled = adapter.selectedItem != null
        btnApply.onClick {
            val singleSelectedPayment = adapter.selectedItem ?: return@onClick
            selectPaymentMethod(singleSelectedPayment, result)
            mViewModel!!.savePaymentMethod(singleSelectedPayment) // Save selected payment method
            dialog.cancel()
        }
        btnCancel.onClick {
            // Cancel sends the default captured when the sheet opened. If that default was null, a
            // pending call gets "error/ignore".
            selectPaymentMethod(selected, result)
            dialog.cancel()
        }
        val list = contentView.findViewById<ListView>(R.id.lvPaymentMethods)
        list.setOnItemClickListener { _, _, position, _ ->
            adapter.selectItem(position)
            btnApply.isEnabled = adapter.selectedItem != null
        }
        list.adapter = adapter

        dialog.setContentView(contentView)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        // Expansion waits for the show callback, when the content view has its sheet parent.
        // BottomSheetBehavior.from throws if that parent has no BottomSheetBehavior.
        dialog.setOnShowListener {
            expandBottomSheet(contentView)
        }
        dialog.show()
        paymentMethodsBottomSheet = dialog
    }

    private fun expandBottomSheet(contentView: View?) {
        val parent = contentView?.parent ?: return
        val behavior = BottomSheetBehavior.from(parent as View)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    fun getDeepLink(result: MethodChannel.Result) {
        // A missing or empty merchantId answers null. Otherwise the reply is {action: "merchant",
        // params: {merchantId}}.
        val merchantId = intent?.getStringExtra("merchantId")
        if (merchantId.isNullOrEmpty()) {
            result.success(null)
            return
        }
        val response = HashMap<String, Any>()
        val params = HashMap<String, Any>()
        response["action"] = "merchant"
        params["merchantId"] = merchantId
        response["params"] = params
        result.success(response)
    }

    /**
     * Validate promo request.
     */
    fun validatePromo(promo: Promo?, data: Any? = null, isReferral: Boolean = false) {
        // A null promo answers "success" with no data. Otherwise the view model's validation goes
        // on to handlePromoResponse.
        if (promo != null) {
            mViewModel!!.validatePromo(promo, data, jobType).observe(this) {
                handlePromoResponse(promo, data, isReferral, it)
            }
        } else {
            sendPromoResult(null, false)
        }
    }

    private fun handlePromoResponse(
        promo: Promo,
        data: Any?,
        isReferral: Boolean,
        pair: Pair<String, ValidateResponse?>?
    ) {
        // A missing response answers "error/ignore". returnCode 1 accepts the promo. Any other
        // code answers "error/ignore" and, except for referral promos, shows an alert: 427 uses
        // the verification message with promo.allValue, and other codes use messageCode as a
        // string resource.
        val response = pair?.second
        if (pair == null || response == null) {
            sendPromoResult(null, isOptional = true)
            return
        }
        if (response.returnCode == 1) {
            handlePromoResult(promo, pair.first, data)
        } else {
            sendPromoResult(null, isOptional = true)
            if (isReferral) return // The referral promo is applied automatically, so no error is shown.
            val message =
                if (response.returnCode == 427) getString(
                    R.string.warning_profile_not_verify,
                    promo.allValue(this)
                ) else getString(
                    response.messageCode
                )
            showErrorAlert(message, true)
        }
    }

    /**
     * Sends {"status": "failed"} and does nothing for a null result.
     */
    fun replyFailed(result: MethodChannel.Result?) {
        val data = HashMap<String, Any>()
        data["status"] = "failed"
        result?.success(data)
    }

    fun createOrder(arguments: Any, result: MethodChannel.Result) {
        // The call is passed straight to handleActionResult, not stored in orderResult.
        mViewModel!!.createOrder(this, arguments, jobType).observe(this) {
            handleActionResult(it, result)
        }
    }

    val limitItemAmount: PriceItem?
        get() {
            // Null when payment settings have no maximum value; otherwise that value is converted
            // in the view model's currency. showPaymentMethods passes it to the adapter.
            val maxValueOfPayment = mViewModel!!.paymentSettings().maxValuePayment() ?: return null
            return maxValueOfPayment.toPriceItem(mViewModel!!.currency())
        }

    fun requestCurrentLocation(result: MethodChannel.Result) {
        // A null location, or an activity that is finishing, answers an error. Otherwise the
        // location is reverse-geocoded, and replyWithAddress also stores the result as
        // mSelectedDestination.
        getLocation { location ->
            if (location != null && !isFinishing) {
                mViewModel!!.reverseGeocode(LatLng(location.latitude, location.longitude), this)
                    .observe(this) {
                        replyWithAddress(it, result)
                    }
            } else {
                result.error("error", null, null)
            }
        }
    }

    fun addressLabel(item: DestinationModel): String? {
        // Home and work types use localized labels; every other type uses the item's name, which
        // may be null.
        return when (DestinationModel.AddressType.fromValue(item.type)) {
            DestinationModel.AddressType.HOME -> getString(R.string.home_address)
            DestinationModel.AddressType.WORK -> getString(R.string.work)
            else -> item.name
        }
    }

    fun paymentMethodObject(selected: CreditCard): HashMap<String, Any> {
        val paymentMethod = HashMap<String, Any>()
        // Type 0 is sent as 2, 6 as 13, 20 and 21 unchanged, and any other type as 1.
        paymentMethod["paymentType"] = when (selected.type) {
            0 -> 2
            6 -> 13
            20 -> 20
            21 -> 21
            else -> 1
        }
        // Masks longer than four characters keep only the last four behind one "*", so
        // "4242424242424242" becomes "*4242". Shorter masks stay as they are, and a null mask
        // leaves the key out.
        selected.cardMask?.let { cardMask ->
            paymentMethod["cardMask"] = if (cardMask.length > 4)
                "*" + cardMask.takeLast(4)
            else
                cardMask
        }
        paymentMethod["cardType"] = selected.cardType ?: ""
        paymentMethod["walletName"] = selected.cardHolder ?: ""
        if (!selected.logo.isNullOrEmpty()) {
            // The icon URL is the image base URL followed by the logo path, added only when a logo
            // is present.
            paymentMethod["iconUrl"] = mViewModel!!.imageBaseUrl() + selected.logo
        }
        return paymentMethod
    }

    fun getEta(arguments: Any?, result: MethodChannel.Result) {
        mViewModel!!.loadEta(this, arguments, jobType).observe(this) {
            // A null ETA answers true through replyWithEta.
            replyWithEta(result, it)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun loadHomeMerchants(call: MethodCall, location: Location?, result: MethodChannel.Result) {
        // The arguments must be a map; any other type throws a ClassCastException on this
        // unchecked cast.
        val params = call.arguments as HashMap<String, Any?>
        mViewModel!!.loadHomeMerchants(params, location).observe(this) {
            replyWithMap(result, it)
        }
    }

    fun getHomeMerchants(call: MethodCall, result: MethodChannel.Result) {
        // The selected destination's coordinates go into a Location with an empty provider name.
        // Without a destination the device location is used, and a null location is passed on as
        // is.
        val latLng = mSelectedDestination?.latLng
        if (latLng != null) {
            val location = Location("")
            location.latitude = latLng.latitude
            location.longitude = latLng.longitude
            loadHomeMerchants(call, location, result)
            return
        }
        getLocation { location ->
            loadHomeMerchants(call, location, result)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to Stripe first, whatever its request code. A first value of 0 reports
        // success to the view model, and otherwise a non-empty message is shown.
        val currentStripe = stripe
        if (currentStripe != null) {
            currentStripe.handlePaymentResult(requestCode, data) { paymentResult: Pair<Int, String?> ->
                if (paymentResult.first == 0) {
                    mViewModel?.handleStripeSuccess()
                } else if (!paymentResult.second.isNullOrEmpty()) {
                    showErrorAlert(paymentResult.second!!, true)
                }
            }
        }
        when (requestCode) {
            33 -> {
                // User cancel in [PromoActivity]
                if (resultCode == RESULT_CANCELED) {
                    // Re-sends the stored promo as optional: a non-null promo answers "success"
                    // with it, and null answers "error/ignore". Results other than a cancel are
                    // answered by the bus events.
                    sendPromoResult(mSelectedPromo, true)
                }
            }
            105 -> {
                val result = paymentMethodResult
                // When a card is added and the sheet is not showing, and no call is waiting, the
                // default method becomes the selection and is pushed to Dart. In every other OK
                // case, settings reload and the sheet reopens with the same pending call.
                if (resultCode == RESULT_OK) {
                    if (result == null) {
                        val dialog = paymentMethodsBottomSheet
                        // A card added outside the bottom sheet becomes the selected method.
                        if (!(dialog != null && dialog.isShowing)) {
                            selectPaymentMethod(mViewModel!!.defaultPaymentMethod(), null)
                            return
                        }
                    }
                    // Show bottom sheet again to continue the selection, once the payment methods
                    // are loaded again so that it lists the new card.
                    mViewModel!!.loadSettings().observe(this) { showPaymentMethods(result) }
                } else {
                    val dialog = paymentMethodsBottomSheet
                    // When a card is not added and the sheet exists but is hidden, a pending call
                    // gets "error/ignore". If the sheet is still showing, the user continues
                    // choosing in it.
                    if (dialog != null && !dialog.isShowing) {
                        selectPaymentMethod(null, result)
                    }
                }
            }
            1236 -> {
                val result = locationResult
                // locationResult is cleared before replying, so each location search gets exactly one
                // answer.
                locationResult = null
                if (result != null) {
                    if (resultCode == RESULT_OK) {
                        val destination = data?.getSerializableExtra("destination") as? DestinationModel
                        replyWithAddress(destination, result)
                    } else {
                        replyWithAddress(null, result)
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        // Back is not handled natively; Dart decides. The activity finishes only if Dart answers
        // false, and on an error or no handler it stays open.
        createReceiveChannel().invokeMethod(ReceiveAction.BACK_PRESSED.rawValue, null, object : MethodChannel.Result {
            override fun success(result: Any?) {
                if (result == false) finish()
            }

            override fun error(code: String, message: String?, details: Any?) {}

            override fun notImplemented() {}
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // jobType must be set before registerMethodChannels because the engine is looked up by it.
        jobType = intent?.getStringExtra("jobType") ?: "food"
        registerMethodChannels()
        super.onCreate(savedInstanceState)
        // A booking event from the view model answers the stored order call, if there is one, and
        // leaves the screen.
        mViewModel!!.bookEvents().observe(this) {
            handleBookCreated(it, orderResult)
        }
        // The fragment uses the cached engine with this id and destroys that engine when the
        // fragment is destroyed.
        val fragment: FlutterFragment = FlutterFragment.withCachedEngine("deliveryAppFlutterEngine")
            .destroyEngineWithFragment(true)
            .build()
        // After recreation the fragment manager restores the existing fragment, so a new one is
        // added only into an empty container.
        if (supportFragmentManager.findFragmentById(R.id.contentFrame) == null) {
            addFragment(fragment, R.id.contentFrame)
        }
    }

    fun getAttributes(arguments: Any, result: MethodChannel.Result) {
        // The arguments must be a map for this cast.
        mViewModel!!.loadAttributes(arguments as HashMap<*, *>, jobType).observe(this) {
            replyAttributes(result, it)
        }
    }

    fun getMenu(arguments: Any, result: MethodChannel.Result) {
        // The first list element is the menu id. A null id, or arguments that are not a list,
        // answer an empty map.
        if (arguments is ArrayList<*>) {
            val id = arguments[0]
            if (id == null) {
                result.success(HashMap<String, Any>())
                return
            }
            mViewModel!!.loadMenu(id).observe(this) {
                replyMenu(result, it)
            }
        } else {
            result.success(HashMap<String, Any>())
        }
    }

    fun showError(message: String) {
        showErrorAlert(message, false)
    }

    fun getMerchant(arguments: Any, result: MethodChannel.Result) {
        // The id may be null and is passed to the view model as is. Arguments that are not a list
        // answer an empty map.
        if (arguments is ArrayList<*>) {
            val id = arguments[0]
            mViewModel!!.loadMerchant(id).observe(this) {
                replyMerchant(result, it)
            }
        } else {
            result.success(HashMap<String, Any>())
        }
    }

    fun getMerchants(arguments: Any, result: MethodChannel.Result) {
        mViewModel!!.loadMerchants(arguments as HashMap<*, *>, jobType).observe(this) {
            replyMerchants(result, it)
        }
    }

    fun paymentMethod(result: MethodChannel.Result) {
        // Answers with the default method without showing the sheet; a null default gives
        // "error/ignore".
        selectPaymentMethod(mViewModel!!.defaultPaymentMethod(), result)
    }

    /**
     * Sends the app settings Dart needs. The book-now and book-later flags are chosen by jobType
     * as in the pickup picker, and "limitItemValues" is included only when the limit is enabled
     * and present.
     */
    fun getSettings(result: MethodChannel.Result) {
        val unitDistance = mViewModel!!.unitDistance()
        val limitItem = mViewModel!!.limitItemValue()
        val isLimitItemEnabled = mViewModel!!.isLimitItemEnabled()
        val timeZone = mViewModel!!.timeZone()
        val settings = HashMap<String, Any?>()
        settings["appName"] = "demotaxi_x"
        settings["mainColor"] = getString(0 + R.color.colorPrimary)
        settings["unitDistance"] = unitDistance
        settings["jobType"] = jobType
        val flags = if ("food".equals(jobType, ignoreCase = true)) {
            mViewModel!!.foodFlags() ?: DeliverySetting.Flags()
        } else {
            mViewModel!!.deliveryFlags() ?: DeliverySetting.Flags()
        }
        val (_, bookNow, bookLater) = flags
        settings["bookNow"] = bookNow
        settings["bookLater"] = bookLater
        if (isLimitItemEnabled && limitItem != null) {
            settings["limitItemValues"] = limitItem.value
        }
        settings["timeZone"] = timeZone
        result.success(settings)
    }

    @SuppressLint("InflateParams")
    fun showResponseError(response: ResponseError) {
        // Code 113 shows nothing, and 200 opens the response URL when there is one. Other codes
        // map through ErrorCode to a delivery message, with any server message appended, so the
        // text becomes "text [server message]".
        mViewModel!!.stopLoading()
        val errorCode = response.returnCode
        when (errorCode) {
            113 -> {}
            200 -> {
                val messageUrl = response.response?.url
                if (!messageUrl.isNullOrEmpty()) {
                    openUrl(messageUrl)
                }
            }
            else -> {
                val message = response.message
                var msg = getString(ErrorCode.getErrorMessage(errorCode, 1, isDelivery = true))
                if (!message.isNullOrEmpty()) {
                    msg = String.format("%s [%s]", msg, message)
                }
                showErrorAlert(msg, false)
            }
        }
    }

    override fun getLayoutResId(): Int = R.layout.food_act

    override fun getViewModelClass(): Class<FoodViewModel> = FoodViewModel::class.java
}
