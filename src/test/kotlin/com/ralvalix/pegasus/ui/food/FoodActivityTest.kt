/*
 * Robolectric tests for FoodActivity, which hosts a Flutter engine cached as
 * "deliveryAppFlutterEngine". The tests take the Dart side and call methods on its binary
 * messenger channels. setUp starts the stub server, opens the socket, launches the screen and
 * waits until its settings have loaded; tearDown closes the socket before stopping the server.
 * call sends a method, runs an answer lambda that acts as the user while the reply is still
 * pending (clicking sheets, returning activity results, posting events), then waits for the reply.
 * Other tests call the activity's own methods directly and read the dialogs they leave behind
 * through the Robolectric shadows.
 */
package com.ralvalix.pegasus.ui.food

import android.app.Activity
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.ui.book.detail.MyBookDetailActivity
import com.ralvalix.pegasus.ui.card.AddCardActivity
import com.ralvalix.pegasus.ui.feed_detail.FeedDetailActivity
import com.ralvalix.pegasus.ui.home.HomeActivity
import com.ralvalix.pegasus.ui.location.LocationActivity
import com.ralvalix.pegasus.ui.promo.PromoActivity
import io.flutter.embedding.engine.FlutterEngineCache
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import server.StubServer
import unnamed.AppTestSupport
import unnamed.AppTestSupport.waitFor
import unnamed.CreditCard
import unnamed.DartChannel
import unnamed.DateUtils
import unnamed.DeepLinkAction
import unnamed.DeepLinkChannel
import unnamed.DestinationModel
import unnamed.FoodAction
import unnamed.FoodChannel
import unnamed.HomeChannel
import unnamed.Promo
import unnamed.ReceiveAction

/**
 * The config installs FerryGeocoder in place of the platform Geocoder for every test in this
 * class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FoodActivityTest.FerryGeocoder::class])
class FoodActivityTest {
    /** The device's geocoder, answering the ferry building for any point. */
    @Implements(Geocoder::class)
    class FerryGeocoder {
        /**
         * Replaces Geocoder.getFromLocation: it ignores the point and the limit and always returns
         * the one address, so location replies are fixed.
         */
        @Implementation
        fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> =
            listOf(Address(Locale.US).apply { featureName = "Ferry Building"; setAddressLine(0, "1 Ferry Building, San Francisco, CA") })
    }

    private lateinit var server: StubServer
    private lateinit var food: FoodActivity
    /**
     * Looked up again on each use; !! fails the test if the activity has not put its engine in the
     * cache.
     */
    private val messenger get() = FlutterEngineCache.getInstance().get("deliveryAppFlutterEngine")!!.dartExecutor.binaryMessenger
    /**
     * Latitude and longitude as map keys for ETA arguments; the same point appears at 359 as a geo
     * array in longitude, latitude order.
     */
    private val ferry = hashMapOf("lat" to 37.7955, "lng" to -122.3937)

    @Before
    fun setUp() {
        server = AppTestSupport.start()
        AppTestSupport.app.component.remoteDataSource().initSocket(server.socketUrl)
        food = Robolectric.buildActivity(FoodActivity::class.java, FoodActivity.createIntent(AppTestSupport.app, "food", "m1")).setup().get()
        // Many actions read food.viewModel.settings, so every test starts only once the settings
        // are in.
        assertTrue(waitFor { food.viewModel.settings.value != null })
    }

    @After
    fun tearDown() {
        // The socket is closed before the server stops, so the next test starts without it.
        AppTestSupport.app.component.remoteDataSource().disconnectSocket()
        server.stop()
    }

    /** Calls [method] on [channel] as the Dart side does and returns the reply. */
    private fun call(channel: String, method: String, args: Any? = null, answer: () -> Unit = {}): Any? {
        // The reply holder returns at once. Replies that wait for the user (a sheet, a started
        // activity, a posted event) only arrive after answer() has acted.
        val reply = messenger.call(channel, method, args)
        answer()
        assertTrue(waitFor { reply.answered })
        return reply.value
    }

    /**
     * Request-channel replies are maps, so the cast fails fast on any other shape.
     */
    private fun request(method: FoodChannel, args: Any?) = call(DartChannel.REQUEST.rawValue, method.rawValue, args) as Map<*, *>
    private fun action(method: FoodAction, args: Any? = null, answer: () -> Unit = {}) = call(DartChannel.ACTION.rawValue, method.rawValue, args, answer)
    /**
     * Message of the newest alert dialog, or null if none has been shown.
     */
    private fun alert() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.toString() }
    /**
     * Newest dialog of any kind, which is how the bottom sheets are reached.
     */
    private fun sheet() = ShadowDialog.getLatestDialog()

    @Test
    fun requestsAnswerFromTheMenuServerAndTheBackEnd() {
        assertEquals("Noodle Bar", request(FoodChannel.MERCHANT, arrayListOf("m1"))["name"])
        assertEquals(2.0, request(FoodChannel.MERCHANTS, hashMapOf<String, Any>())["total"])
        assertEquals(2, (request(FoodChannel.ATTRIBUTES, hashMapOf<String, Any>())["list"] as List<*>).size)
        assertEquals(2, (request(FoodChannel.GET_MENU, arrayListOf("menu1"))["items"] as List<*>).size)
        // Map plus Pair gives a new map, so ferry itself is left unchanged.
        val eta = request(FoodChannel.GET_ETA, ferry + ("merchantId" to "m1"))
        // The fee must be 2.0 plus 1.2 per unit of the returned distance; for example a distance
        // of 3.0 gives 5.6, checked within 0.001.
        assertEquals(2.0 + 1.2 * (eta["distance"] as Double), eta["fee"] as Double, 0.001)
        // The geo array is longitude first: -122.3937, then 37.7955.
        food.mSelectedDestination = DestinationModel(geo = doubleArrayOf(-122.3937, 37.7955))
        assertEquals("m3", ((request(FoodChannel.HOME_MERCHANTS, hashMapOf<String, Any?>())["list"] as List<*>)[0] as Map<*, *>)["merchantId"])
        val order = hashMapOf("merchantId" to "m1", "items" to listOf(mapOf("itemId" to "i1", "quantity" to 2)))
        // A successful order must start the booking detail for bookId F3, send an "rq" message,
        // and finish the screen.
        assertEquals("success", request(FoodChannel.CREATE_ORDER, order)["status"])
        val detail = shadowOf(food).nextStartedActivity
        assertEquals(MyBookDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("F3", detail.getStringExtra("bookId"))
        assertTrue(server.received.any { it.first == "rq" } && food.isFinishing)
    }

    @Test
    fun actionsAnswerWithTheAppsSettingsPaymentPromoAndPlace() {
        val settings = action(FoodAction.GET_SETTINGS) as Map<*, *>
        // Reads five settings keys in order and compares them with the expected values in the same
        // order.
        assertEquals(listOf("food", true, true, 150.0, "#1E88E5"), listOf("jobType", "bookNow", "bookLater", "limitItemValues", "mainColor").map { settings[it] })
        assertEquals("Harbor Wallet", (action(FoodAction.GET_PAYMENT_METHOD) as Map<*, *>)["walletName"])
        // The lambda plays the user on the payment sheet while the PAYMENT_METHOD reply is still
        // pending.
        val card = action(FoodAction.PAYMENT_METHOD) {
            // a card added from the sheet is listed when the sheet opens again
            val first = sheet()
            first.findViewById<View>(R.id.tvAddCard).performClick()
            // nextStartedActivityForResult keeps the exact intent, which receiveResult needs in
            // order to deliver the card form's result back to food.
            val add = shadowOf(food).nextStartedActivityForResult.intent
            val form = Robolectric.buildActivity(AddCardActivity::class.java, add).setup().get()
            form.findViewById<EditText>(R.id.edtCardNumber).setText("4000056655665556")
            form.findViewById<View>(R.id.btnAddCard).performClick()
            assertTrue(waitFor { form.isFinishing })
            shadowOf(food).receiveResult(add, Activity.RESULT_OK, shadowOf(form).resultIntent)
            // The sheet opens again as a new dialog, so the wait compares dialog identity, not
            // content.
            assertTrue(waitFor { sheet() !== first })
            val sheet = sheet()
            val methods = sheet.findViewById<ListView>(R.id.lvPaymentMethods)
            assertTrue((0 until methods.count).any { (methods.getItemAtPosition(it) as CreditCard).cardMask == "XXXX5556" })
            // Picks the first Visa row, which is the row the reply below describes.
            methods.performItemClick(null, (0 until methods.count).first { (methods.getItemAtPosition(it) as CreditCard).cardType == "Visa" }, 0)
            sheet.findViewById<Button>(R.id.btnApply).performClick()
        } as Map<*, *>
        // The reply carries type 2 and shows only the last four digits of the mask, behind a star.
        assertEquals(listOf(2, "*4242", "Visa"), listOf(card["paymentType"], card["cardMask"], card["cardType"]))
        // CHANGE_PROMO_CODE opens PromoActivity; posting a Promo on the bus stands for choosing
        // one and completes the reply.
        val promo = action(FoodAction.CHANGE_PROMO_CODE, arrayListOf(mapOf("merchantId" to "m1"))) {
            assertEquals(PromoActivity::class.java.name, shadowOf(food).nextStartedActivity.component!!.className)
            AppTestSupport.app.component.eventBus().post(Promo("WELCOME10"))
        } as Map<*, *>
        assertEquals("WELCOME10", (promo["data"] as Map<*, *>)["promotionCode"])
        assertEquals("FRIEND7", ((action(FoodAction.CHECK_AUTO_APPLY_PROMO) as Map<*, *>)["data"] as Map<*, *>)["promotionCode"])
        // The picker is started for a result, and its intent carries the result holding the chosen
        // DestinationModel.
        val place = action(FoodAction.SEARCH_LOCATION, arrayListOf(hashMapOf("address" to "Ferry"))) {
            val picker = shadowOf(food).nextStartedActivityForResult
            assertEquals(LocationActivity::class.java.name, picker.intent.component!!.className)
            val chosen = DestinationModel("Home", "1 Ferry Building, San Francisco, CA", 1, doubleArrayOf(-122.3937, 37.7955))
            shadowOf(food).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("destination", chosen))
        } as Map<*, *>
        // The short address keeps the first two comma parts of the full address, joined with a
        // comma and no space: "1 Ferry Building, San Francisco, CA" becomes "1 Ferry Building,San
        // Francisco".
        assertEquals(listOf("1 Ferry Building,San Francisco", "Home"), listOf(place["shortAddress"], place["addressType"]))
        // The permission is granted before the simulated fix, so GET_LOCATION can read it.
        shadowOf(AppTestSupport.app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(food.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 37.7955; longitude = -122.3937 })
        // For the current location the address type comes from the geocoder's feature name.
        assertEquals("Ferry Building", (action(FoodAction.GET_LOCATION) as Map<*, *>)["addressType"])
        assertEquals(mapOf("action" to "merchant", "params" to mapOf("merchantId" to "m1")), action(FoodAction.GET_DEEP_LINK))
        // EXIT replies true and finishes the screen.
        assertEquals(true, action(FoodAction.EXIT))
        assertTrue(food.isFinishing)
    }

    @Test
    fun deepLinkAndHomeChannelsAndBackGoToDart() {
        // The Home screen's delivery button must start its target with jobType "delivery".
        val homeScreen = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        homeScreen.findViewById<Button>(R.id.btnDelivery).performClick()
        assertEquals("delivery", shadowOf(homeScreen).nextStartedActivity.getStringExtra("jobType"))
        // Home's GET_HOME method is served on the deep-link request channel.
        val home = call(DeepLinkChannel.REQUEST.rawValue, HomeChannel.GET_HOME.rawValue) as Map<*, *>
        assertEquals(listOf("m1", "m2"), home["merchants"])
        // A web URL opens FeedDetailActivity and replies true.
        assertEquals(true, call(DeepLinkChannel.ACTION.rawValue, DeepLinkAction.OPEN_WEB_URL.rawValue, arrayListOf("https://example.invalid/page")))
        assertEquals(FeedDetailActivity::class.java.name, shadowOf(food).nextStartedActivity.component!!.className)
        assertEquals(true, call(DeepLinkChannel.ACTION.rawValue, DeepLinkAction.OPEN_DEEP_LINK_URL.rawValue, arrayListOf("sampleapp://nowhere")))
        // dartAnswers sets what Dart replies to BACK_PRESSED: true keeps the screen open, false
        // lets it finish.
        messenger.dartAnswers[ReceiveAction.BACK_PRESSED.rawValue] = true
        food.onBackPressed()
        assertFalse(food.isFinishing)
        messenger.dartAnswers[ReceiveAction.BACK_PRESSED.rawValue] = false
        food.onBackPressed()
        assertTrue(food.isFinishing)
        // The last message sent to Dart must be the BACK_PRESSED method.
        assertEquals(ReceiveAction.BACK_PRESSED.rawValue, messenger.sentToDart.last().second.method)
    }

    @Test
    fun sheetEnablesCashAndCardRowsByTheirSettings() {
        // Cash is turned off in the loaded settings before the sheet opens.
        food.viewModel.settings.value!!.payment!!.cash = false
        action(FoodAction.PAYMENT_METHOD) {
            val methods = sheet().findViewById<ListView>(R.id.lvPaymentMethods)
            val rows = (0 until methods.count).map { "${(methods.getItemAtPosition(it) as CreditCard).cardHolder} ${methods.adapter.isEnabled(it)}" }
            // A disabled method is still listed, but its row is not enabled: card and wallet rows
            // true, Cash false.
            assertEquals(listOf("Maya Lin true", "Cash false", "Harbor Wallet true"), rows)
            // Cancel closes the sheet so the pending reply completes and call() can return.
            sheet().findViewById<Button>(R.id.btnCancel).performClick()
        }
    }

    @Test
    fun paymentMethodObjectMapsTypesAndMasksCards() {
        // Pairs of card type and expected paymentType: type 0 is sent as 2, 6 as 13, 1 and 5 both
        // as 1, and 20 and 21 unchanged.
        val types = mapOf(0 to 2, 6 to 13, 20 to 20, 21 to 21, 1 to 1, 5 to 1)
        types.forEach { (type, sent) -> assertEquals(sent, food.paymentMethodObject(CreditCard(type))["paymentType"]) }
        // A mask longer than four characters becomes a star plus its last four digits; one of
        // exactly four characters is left as it is.
        assertEquals("*4242", food.paymentMethodObject(CreditCard(1, cardMask = "4242424242424242"))["cardMask"])
        assertEquals("4242", food.paymentMethodObject(CreditCard(1, cardMask = "4242"))["cardMask"])
        assertNull(food.paymentMethodObject(CreditCard(0))["iconUrl"])
    }

    @Test
    fun pickupTimeRepliesADateAsapOrIgnore() {
        // The first 11 characters of the formatted date two days ahead, followed by a fixed time.
        // Being two days ahead keeps the date in the future.
        val inTwoDays = DateUtils.format(Date(System.currentTimeMillis() + 2 * 86400000L)).take(11) + "10:30"
        // Yes replies with the given date, No with plain success, and dismissing the sheet with
        // error/ignore.
        val date = action(FoodAction.CHANGE_PICKUP_TIME, arrayListOf(inTwoDays)) { sheet().findViewById<Button>(R.id.btnYes).performClick() }
        assertEquals(mapOf("data" to inTwoDays, "status" to "success"), date)
        val asap = action(FoodAction.CHANGE_PICKUP_TIME, arrayListOf<Any?>(null)) { sheet().findViewById<Button>(R.id.btnNo).performClick() }
        assertEquals(mapOf("status" to "success"), asap)
        assertEquals(mapOf("status" to "error/ignore"), action(FoodAction.CHANGE_PICKUP_TIME) { sheet().dismiss() })
    }

    @Test
    fun showErrorCodeRoutesEachCode() {
        // Each code must show its own string. A string resource id passed as the code must show
        // that string.
        val shown = mapOf(6 to R.string.error_book_with_no_rate, 13 to R.string.route_not_supported, 21 to R.string.error_address_delivery_no_service,
            23 to R.string.error_connection, R.string.asap to R.string.asap)
        shown.forEach { (code, message) ->
            food.showErrorCode(code)
            assertEquals(food.getString(message), alert())
        }
        // Code 12 is expected to show text loaded from the server, so the check polls until it
        // appears.
        food.showErrorCode(12)
        assertTrue(waitFor { alert() == "Harbor Cabs holds unpaid orders. Call +14155550100." })
        val last = ShadowAlertDialog.getLatestAlertDialog()
        // An unknown code must show nothing, so the latest alert stays the same object.
        food.showErrorCode(999)
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun promoValidationAcceptsOnlyCodeOneAndStaysSilentForReferrals() {
        val order = arrayListOf(mapOf("merchantId" to "m1"))
        fun validate(code: String, referral: Boolean = false): Any? {
            // Each check uses a fresh Reply, stored in food.promoResult, where validatePromo
            // answers it.
            val reply = io.flutter.plugin.common.BinaryMessenger.Reply()
            food.promoResult = reply
            food.validatePromo(Promo(code, type = "Percent", value = 15.0), order, referral)
            assertTrue(waitFor { reply.answered })
            return (reply.value as Map<*, *>)["status"]
        }
        // Only WELCOME10 succeeds. VERIFY15 warns with the promo's value shown as "15%", NOPE
        // shows the invalid-promo alert, and for a referral the same failure shows no new dialog.
        assertEquals("success", validate("WELCOME10"))
        assertEquals("error/ignore", validate("VERIFY15"))
        assertEquals(food.getString(R.string.warning_profile_not_verify, "15%"), alert())
        assertEquals("error/ignore", validate("NOPE"))
        assertEquals(food.getString(R.string.promo_invalid), alert())
        val last = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("error/ignore", validate("NOPE", referral = true))
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog())
    }
}
