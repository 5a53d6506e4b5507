/*
 * Robolectric tests for the single-menu screens: bookings, payment, inbox and cards. JUnit builds
 * a new instance per test, so each test starts its own stub server, and stop() closes the socket
 * before stopping it. The helpers read list rows by rendering each adapter item, click a row, and
 * poll the server's received messages for a name and body text. The tests check the rows each
 * screen loads, what a row click starts or sends, how the stored fleet flag picks the payment
 * fragment, and that a recreated activity restores one fragment instead of adding a second.
 */
package com.ralvalix.pegasus.ui.home.singlemenu

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.ui.book.detail.MyBookDetailActivity
import com.ralvalix.pegasus.ui.home.HomeActivity
import com.ralvalix.pegasus.ui.payment_method.CardActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.AppTestSupport
import unnamed.AppTestSupport.waitFor
import unnamed.BookingPaymentFragment
import unnamed.CardFragment
import unnamed.FleetCodeResponse

@RunWith(RobolectricTestRunner::class)
class SingleMenuTest {
    private val server = AppTestSupport.start()

    @After
    fun stop() {
        AppTestSupport.app.component.remoteDataSource().disconnectSocket()
        server.stop()
    }

    /**
     * Renders each adapter item through getView and reads it as a TextView. It returns null until
     * the list and its adapter exist, so waitFor can poll it.
     */
    private fun AppCompatActivity.rows(): List<String>? = findViewById<ListView>(R.id.lvItems)?.adapter?.let { a ->
        (0 until a.count).map { a.getView(it, null, findViewById(R.id.lvItems)).let { v -> (v as TextView).text.toString() } }
    }

    private fun AppCompatActivity.click(row: Int) = findViewById<ListView>(R.id.lvItems).run { performItemClick(null, row, 0) }

    /**
     * Polls until a received message has this name and a body containing text; an empty text
     * matches any body.
     */
    private fun received(name: String, text: String = "") = waitFor { server.received.any { it.first == name && it.second.contains(text) } }

    @Test
    fun myActivityListsTheBookingsAndARowOpensItsDetailsUnstoredToo() {
        val screen = Robolectric.buildActivity(MyBookActivity::class.java).setup().get()
        assertTrue(waitFor { screen.rows()?.size == 2 })
        // Two bookings load, and row 0 must mention Oakland International Airport.
        assertTrue(screen.rows()!![0].contains("Oakland International Airport"))
        screen.click(0)
        val detail = shadowOf(screen).nextStartedActivity
        assertEquals("B2001", detail.getStringExtra("bookId"))
        // The clicked booking is not in the local store, and the detail screen must still load it
        // from the server.
        assertNull(AppTestSupport.local.getBooking("B2001"))
        val shown = Robolectric.buildActivity(MyBookDetailActivity::class.java, detail).setup().get()
        assertTrue(waitFor { shown.findViewById<TextView>(R.id.tvDetail).text.contains("Sam Ortiz") })
    }

    @Test
    fun paymentMenuShowsBookingPaymentWhenTheFleetFlagIsOnAndCardsWhenOff() {
        // checkFleetCode is a suspend call, so runBlocking completes it, and stores the fleet as
        // on, before the screen is built.
        runBlocking { AppTestSupport.app.component.remoteDataSource().checkFleetCode(server.url, "harbor", null, null, null) }
        val on = Robolectric.buildActivity(MenuPaymentActivity::class.java).setup().get()
        assertTrue(on.supportFragmentManager.findFragmentById(R.id.contentFrame) is BookingPaymentFragment)
        assertTrue(waitFor { on.rows()?.size == 3 })
        // With the flag on, the booking payment list shows Cash plus the two cards.
        assertEquals(listOf("Cash", "Maya Lin Visa XXXX4242", "Maya Lin Mastercard XXXX5454"), on.rows())
        // Rows not yet laid out have no child view, so getView renders them; row 1, the first
        // card, must be the checked one.
        assertEquals(1, on.findViewById<ListView>(R.id.lvItems).run { (0 until count).first { (getChildAt(it) ?: adapter.getView(it, null, this)).let { v -> (v as android.widget.CheckedTextView).isChecked } } })
        on.click(2)
        // Clicking row 2 must send setCardDefault naming that card's id.
        assertTrue(received("setCardDefault", "card_mc_5454"))

        // Saving the fleet with the flag false switches the screen to CardFragment with two rows.
        AppTestSupport.local.saveFleetInfo("harbor", server.url, FleetCodeResponse(200, "harbor", false))
        val off = Robolectric.buildActivity(MenuPaymentActivity::class.java).setup().get()
        assertTrue(off.supportFragmentManager.findFragmentById(R.id.contentFrame) is CardFragment)
        assertTrue(waitFor { off.rows()?.size == 2 })
    }

    @Test
    fun inboxListsTheMessagesAndARowShowsItAndMarksItRead() {
        val screen = Robolectric.buildActivity(MenuInboxActivity::class.java).setup().get()
        assertTrue(waitFor { screen.rows()?.size == 3 })
        // Unread messages are prefixed with "• ", and opening a message must remove that bullet
        // from its row.
        assertEquals("• 10% off your next ride", screen.rows()!![0])
        assertTrue(received("register"))
        screen.click(0)
        // A row click opens a dialog with the message body and sends readInbox for that message's
        // id.
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertEquals("Use WELCOME10 before Dec 31.", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertTrue(received("readInbox", "n1"))
        assertTrue(waitFor { screen.rows()!![0] == "10% off your next ride" })
    }

    @Test
    fun cardsFromANotificationTrackTheCampaignAndBackGoesHome() {
        // Opened from a notification with campaign c103, the screen must send one tracking request
        // carrying that id.
        val intent = Intent(AppTestSupport.app, CardActivity::class.java).putExtra("is_from_notification", true).putExtra("campaignId", "c103")
        val screen = Robolectric.buildActivity(CardActivity::class.java, intent).setup().get()
        assertTrue(received("/api/notification_tracking", "c103"))
        assertTrue(waitFor { screen.rows()?.size == 2 })
        screen.onBackPressed()
        val home = shadowOf(screen).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        // Back from a notification launch starts Home with from = 1 and finishes.
        assertEquals(1, home.getIntExtra("from", 0))
        assertTrue(screen.isFinishing)

        val forResult = Robolectric.buildActivity(CardActivity::class.java).setup().get()
        // With a calling activity set, back must not add the from extra.
        shadowOf(forResult).setCallingActivity(ComponentName(AppTestSupport.app, HomeActivity::class.java))
        forResult.onBackPressed()
        assertFalse(shadowOf(forResult).nextStartedActivity.hasExtra("from"))
        // The second screen had no notification extras, so the tracking count stays at one.
        assertEquals(1, server.received.count { it.first == "/api/notification_tracking" })
    }

    @Test
    fun aRestoredFragmentIsNotDoubled() {
        for (type in listOf(MyBookActivity::class.java, MenuPaymentActivity::class.java, MenuInboxActivity::class.java, CardActivity::class.java)) {
            // recreate() destroys and rebuilds each activity; the fragment manager restores its
            // fragment, and the check expects onCreate not to add a second one.
            val controller = Robolectric.buildActivity(type as Class<out Activity>).setup().recreate()
            assertEquals(type.simpleName, 1, (controller.get() as AppCompatActivity).supportFragmentManager.fragments.size)
        }
    }
}
