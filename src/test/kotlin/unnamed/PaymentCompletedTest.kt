/*
 * Robolectric tests cover the payment completed screen against the stub server. Setup starts the
 * server and runs the fleet code check for "harbor" so the app holds the fleet info; teardown
 * drops the socket before stopping the server. Receipts open for B1998, which the assertions treat
 * as paid, or B2001, which shows the waiting state. open() returns only once the total amount is
 * filled in. Tips, ratings and skips are checked through the requests the server records. Payment
 * answers are fed in by posting RequestChangeMethodResponse on the Otto bus while the socket is
 * registered.
 */
package unnamed

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.ui.home.HomeActivity
import com.ralvalix.pegasus.ui.payment_completed.PaymentCompletedActivity
import com.ralvalix.pegasus.ui.third_party.ThirdPartyActivity
import com.stripe.android.Stripe
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.StubServer
import unnamed.AppTestSupport.waitFor

@RunWith(RobolectricTestRunner::class)
class PaymentCompletedTest {
    private lateinit var server: StubServer
    private val app get() = AppTestSupport.app
    private val bus get() = app.component.eventBus()

    @Before
    fun setUp() {
        server = AppTestSupport.start()
        // The fleet info Home stores
        runBlocking { app.component.remoteDataSource().checkFleetCode(server.url, "harbor", null, null, null) }
    }

    @After
    fun tearDown() {
        app.component.remoteDataSource().disconnectSocket()
        server.stop()
    }

    /**
     * Subscribes to SocketEvent before starting the socket, so a "reconnect" event cannot be
     * missed, then waits for it. Tests that rely on socket pushes or bus answers call this first.
     */
    private fun registered() {
        var reconnected = false
        bus.register(object {
            @com.squareup.otto.Subscribe fun on(e: SocketEvent) { if (e.type == "reconnect") reconnected = true }
        })
        app.component.remoteDataSource().initSocket(server.socketUrl)
        assertTrue(waitFor { reconnected })
    }

    private fun open(intent: Intent): PaymentCompletedActivity {
        val activity = Robolectric.buildActivity(PaymentCompletedActivity::class.java, intent).setup().get()
        // An empty total means the receipt has not loaded yet, so every caller gets an activity
        // whose data is in place.
        assertTrue(waitFor { activity.findViewById<TextView>(R.id.tvTotalAmount).text.isNotEmpty() })
        return activity
    }

    private fun open(bookId: String) = open(Intent(app, PaymentCompletedActivity::class.java).putExtra("bookId", bookId))

    private fun <V : View> PaymentCompletedActivity.view(id: Int) = findViewById<V>(id)

    @Test
    fun completedPushOpensReceiptAndTipWithStarsGoesHome() {
        registered()
        // A socket "complete" push for B1998 carrying driver name, currency and payment type
        // starts the receipt from the app context.
        server.push("complete", mapOf("id" to "c1", "bookId" to "B1998", "status" to 4,
            "info" to mapOf("bookId" to "B1998", "driverName" to "Ana Reyes", "currencyISO" to "USD", "paymentType" to 2)))
        // peekNextStartedActivity leaves the intent queued, so nextStartedActivity can take the
        // same intent to open the receipt.
        assertTrue(waitFor { shadowOf(app).peekNextStartedActivity()?.component?.className == PaymentCompletedActivity::class.java.name })
        val receipt = open(shadowOf(app).nextStartedActivity)
        assertEquals("$42.50", receipt.view<TextView>(R.id.tvTotalAmount).text.toString())
        assertEquals("Ana Reyes", receipt.view<TextView>(R.id.tvDriverName).text.toString())

        receipt.view<RadioGroup>(R.id.rdgTips).check(R.id.rdb10)
        // Stars start at 5 without being set, and that is what the rating request carries.
        assertEquals(5f, receipt.view<RatingBar>(R.id.rtbDriver).rating)
        receipt.view<Button>(R.id.btnSubmit).performClick()
        assertTrue(waitFor { receipt.isFinishing })
        val rating = server.received.last { it.first == "/api/v3/rating" }.second
        // The 10 tip option on this $42.50 receipt is sent as a tip of 4.0 alongside 5 stars; the
        // request body is the failure message.
        assertTrue(rating, rating.contains("\"tip\":4.0") && rating.contains("\"stars\":5"))
        assertEquals(HomeActivity::class.java.name, shadowOf(receipt).nextStartedActivity.component!!.className)

        // A second complete push, for a delivery job and with no "id", must start an activity
        // whose delivery extra is true.
        server.push("complete", mapOf("bookId" to "F9", "status" to 4, "info" to mapOf("bookId" to "F9", "jobType" to "delivery")))
        assertTrue(waitFor { shadowOf(app).peekNextStartedActivity()?.getBooleanExtra("delivery", false) == true })
    }

    @Test
    fun pendingPaymentShowsWaitingState() {
        val receipt = open("B2001")
        assertEquals(View.VISIBLE, receipt.view<View>(R.id.tvWaiting).visibility)
        assertEquals(View.GONE, receipt.view<View>(R.id.btnSubmit).visibility)
        assertEquals(View.GONE, receipt.view<View>(R.id.rtbDriver).visibility)
        assertEquals(View.VISIBLE, receipt.view<View>(R.id.imvSOS).visibility)
    }

    @Test
    fun backCancelsAWaitingPaymentAndLeavesAPaidRideForHome() {
        val paid = open("B1998")
        paid.onBackPressed()
        assertEquals(HomeActivity::class.java.name, shadowOf(paid).nextStartedActivity?.component?.className)
        open("B2001").onBackPressed()
        // Back on the waiting booking sends skip-remind for B2001 only; the paid ride sends none.
        assertTrue(waitFor { server.received.any { it.first == "/api/rating/skip-remind" && it.second.contains("B2001") } })
        assertFalse(server.received.any { it.first == "/api/rating/skip-remind" && it.second.contains("B1998") })
    }

    @Test
    fun sosDialogListsEmergencyContacts() {
        // Saving this booking gives B1998 a driver phone before the receipt opens, and the SOS
        // dialog then lists one emergency contact.
        AppTestSupport.local.saveBooking(Book().apply { bookId = "B1998"; driverPhone = "+14155550188" })
        val receipt = open("B1998")
        receipt.view<View>(R.id.imvSOS).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val contacts = dialog.findViewById<RecyclerView>(R.id.rvEmergenciesContact)
        assertEquals(1, contacts.adapter!!.itemCount)
        assertEquals(app.getString(R.string.police), dialog.findViewById<Button>(R.id.btnCallPolice).text.toString())
    }

    @Test
    fun tipChoiceRulesAndRatingBelowFourNeedsAReason() {
        val receipt = open("B1998")
        val tips = receipt.view<RadioGroup>(R.id.rdgTips)
        val chosen = receipt.view<TextView>(R.id.tvTipChooses)
        tips.check(R.id.rdb5)
        assertEquals("$2.00", chosen.text.toString())
        assertEquals(app.getString(R.string.submit_with_tip), receipt.view<Button>(R.id.btnSubmit).text.toString())

        tips.check(R.id.rdbMore)
        val dialog = ShadowDialog.getLatestDialog()
        // A lone dot is not a number, so the dialog's save button stays disabled. 7 is then
        // accepted and shown as $7.00.
        dialog.findViewById<EditText>(R.id.edtTipValue).setText(".")
        assertFalse("no tip is saved without a number", dialog.findViewById<Button>(R.id.btnSave).isEnabled)
        dialog.findViewById<EditText>(R.id.edtTipValue).setText("7")
        dialog.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("$7.00", chosen.text.toString())

        // Tapping the shown tip clears it: the text hides, no option is checked and the button
        // falls back to plain submit.
        chosen.performClick()
        assertEquals(View.GONE, chosen.visibility)
        assertEquals(RadioGroup.NO_ID, tips.checkedRadioButtonId)
        assertEquals(app.getString(R.string.submit), receipt.view<Button>(R.id.btnSubmit).text.toString())

        // A 3-star rating without a comment is refused with a toast asking for a reason. Once a
        // comment is typed, the rating request goes out carrying it.
        receipt.view<RatingBar>(R.id.rtbDriver).rating = 3f
        receipt.view<Button>(R.id.btnSubmit).performClick()
        assertEquals(app.getString(R.string.input_reason_rating), ShadowToast.getTextOfLatestToast())
        receipt.view<EditText>(R.id.edtComment).setText("Late pickup")
        receipt.view<Button>(R.id.btnSubmit).performClick()
        assertTrue(waitFor { server.received.any { it.first == "/api/v3/rating" && it.second.contains("Late pickup") } })
    }

    @Test
    fun tipEligibleByTransactionStatus() {
        // The receipt field and isTipEligible are private, so reflection sets a receipt and calls
        // the method directly.
        val fragment = open("B1998").supportFragmentManager.fragments.single { it is PaymentCompletedFragment }
        val field = PaymentCompletedFragment::class.java.getDeclaredField("receipt").apply { isAccessible = true }
        val eligible = PaymentCompletedFragment::class.java.getDeclaredMethod("isTipEligible").apply { isAccessible = true }
        // Replaces the fragment's receipt with one holding only the given transaction status and
        // tip, then returns isTipEligible's answer.
        fun check(status: String, tip: Double) = field.set(fragment, Receipt().apply { transactionStatus = status; this.tip = tip })
            .let { eligible.invoke(fragment) as Boolean }
        // Of these cases only "Credit" with a zero tip is eligible; "credit" with a tip of 2.0,
        // "paxWallet" and "cash" are not.
        assertTrue(check("Credit", 0.0))
        assertFalse(check("credit", 2.0))
        assertFalse(check("paxWallet", 0.0))
        assertFalse(check("cash", 0.0))
    }

    @Test
    fun paymentResponseCodes() {
        registered()
        val receipt = open("B1998")
        // Methods that come with no answer to replay and no retry asked for change nothing
        receipt.viewModel.setPickup(null)
        // Waits for the payment methods live data to be filled, since the code 0 answer below
        // lists those methods.
        assertTrue(waitFor { receipt.viewModel.getPaymentMethods().value != null })
        // Code 528 with a url opens ThirdPartyActivity, carrying that url in its "url" extra.
        bus.post(RequestChangeMethodResponse().apply { returnCode = 528; url = "${server.url}/pay/B1998" })
        val page = shadowOf(receipt).nextStartedActivity
        assertEquals(ThirdPartyActivity::class.java.name, page.component!!.className)
        assertEquals("${server.url}/pay/B1998", page.getStringExtra("url"))

        bus.post(RequestChangeMethodResponse().apply { returnCode = 0; url = "${server.url}/other" })
        // Code 0 shows the payment methods dialog instead; the test waits until its list holds 3
        // entries.
        assertTrue(waitFor { (ShadowDialog.getLatestDialog()?.findViewById<ListView>(R.id.lvPaymentMethods)?.adapter?.count ?: 0) == 3 })
        val methods = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.lvPaymentMethods).adapter
        assertTrue("the cards may be chosen", methods.isEnabled(0) && methods.isEnabled(1))

        // lastClientSecret is cleared so the next assertion passes only if code 113 hands its
        // client secret to Stripe.
        Stripe.lastClientSecret = null
        bus.post(RequestChangeMethodResponse().apply { returnCode = 113; clientSecret = "pi_1_secret" })
        assertEquals("pi_1_secret", Stripe.lastClientSecret)
        // The confirmation answers by itself: unpaid leaves the receipt, paid completes the ride
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(receipt.isFinishing)
        // With paid set, the next confirmation succeeds and the receipt finishes. The flag is
        // reset in finally so later tests see unpaid confirmations again.
        Stripe.paid = true
        try {
            bus.post(RequestChangeMethodResponse().apply { returnCode = 113; clientSecret = "pi_2_secret" })
            assertTrue(waitFor { receipt.isFinishing })
        } finally {
            Stripe.paid = false
        }
    }
}
