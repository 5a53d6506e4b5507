/*
 * Robolectric tests for the points, point history, promo and referral screens against a stub
 * server. JUnit builds a new instance for each test, so the field initializer starts a fresh
 * server per test, and stop() ends it. The helpers wait with a longer limit, read a view's text,
 * and collect the request bodies the server got for one path. The tests check what each screen
 * shows after loading, which requests it sends, what it posts on the event bus and what result it
 * sets. The referral tests also seed the local store first to choose which form the screen opens
 * in.
 */
package com.ralvalix.pegasus.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.ui.point.PointActivity
import com.ralvalix.pegasus.ui.pointhistory.PointHistoryActivity
import com.ralvalix.pegasus.ui.promo.PromoActivity
import com.ralvalix.pegasus.ui.refer.ReferActivity
import com.squareup.otto.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.AppTestSupport
import unnamed.Promo
import unnamed.PromoClearedEvent
import unnamed.PromoIntent
import unnamed.ReferralModel

@RunWith(RobolectricTestRunner::class)
class RewardsScreensTest {
    /**
     * A getter, so each use reads AppTestSupport.app as it is at that moment.
     */
    private val app get() = AppTestSupport.app
    private val server = AppTestSupport.start()

    @After
    fun stop() = server.stop()

    /**
     * On a timeout the failure message lists every request the server received, which shows what
     * the screen did send.
     */
    private fun waitFor(what: () -> Boolean) = assertTrue("timed out: ${server.received}", AppTestSupport.waitFor(15, what))
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * server.received holds pairs of name or path and body; this keeps the bodies whose first part
     * equals path.
     */
    private fun sent(path: String) = server.received.filter { it.first == path }.map { it.second }

    @Test
    fun pointsShowXpAndAvailableAndOpenHistory() {
        val a = Robolectric.buildActivity(PointActivity::class.java).setup().get()
        // Only the XP line is waited on; the available line is read right after without its own
        // wait, so it must be filled by then too.
        waitFor { a.text(R.id.tvXp) == "XP: 3400" }
        assertEquals("Available points: 1250", a.text(R.id.tvAvailable))
        a.findViewById<TextView>(R.id.btnHistory).performClick()
        // nextStartedActivity returns the intent the history button started, and its class must be
        // the history screen.
        assertEquals(PointHistoryActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun historyShowsTheServerRows() {
        val a = Robolectric.buildActivity(PointHistoryActivity::class.java).setup().get()
        val list = a.findViewById<ListView>(R.id.lvHistory)
        // adapter?.count stays null until the list gets an adapter, so the poll waits for the
        // three server rows.
        waitFor { list.adapter?.count == 3 }
        assertEquals("earn 50 (2025-05-28T18:40:00Z)", list.adapter.getItem(0))
        // single() also fails if history is requested more than once; the one request must ask for
        // page 1.
        assertTrue(sent("/api/points/history").single().contains("page=1"))
    }

    @Test
    fun promoListAddCodeAndSelect() {
        val posted = mutableListOf<Any>()
        // Collects every Promo posted on the bus, to check what selecting a row posts.
        app.component.eventBus().register(object { @Subscribe fun on(p: Promo) { posted += p } })
        val intent = PromoActivity.createIntent(app, PromoIntent("home", "", null, null))
        val a = Robolectric.buildActivity(PromoActivity::class.java, intent).setup().get()
        val list = a.findViewById<ListView>(R.id.lvPromos)
        // The server lists four promos; adding a code must grow the list to five.
        waitFor { list.adapter?.count == 4 }
        a.findViewById<EditText>(R.id.edtCode).setText("ride20")
        a.findViewById<TextView>(R.id.btnAdd).performClick()
        waitFor { list.adapter?.count == 5 }
        // The added promo becomes the last row (position 4) and is already checked.
        assertEquals(4, list.checkedItemPosition)
        list.performItemClick(null, 4, 0)
        // The code was typed as "ride20", but the posted promo carries it in upper case.
        assertEquals("RIDE20", (posted.single() as Promo).promotionCode)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)
    }

    @Test
    fun promoFromNotificationTracksCampaignAndClears() {
        val cleared = mutableListOf<Any>()
        app.component.eventBus().register(object { @Subscribe fun on(e: PromoClearedEvent) { cleared += e } })
        // Opening from a notification with a campaign id must send one tracking request that
        // carries that id.
        val intent = Intent(app, PromoActivity::class.java).putExtra("is_from_notification", true).putExtra("campaignId", "c101")
        val a = Robolectric.buildActivity(PromoActivity::class.java, intent).setup().get()
        waitFor { sent("/api/notification_tracking").isNotEmpty() }
        assertTrue(sent("/api/notification_tracking").single().contains("\"campaignId\":\"c101\""))
        // Clear posts one PromoClearedEvent and sets RESULT_OK on the screen.
        a.findViewById<TextView>(R.id.btnClear).performClick()
        assertEquals(1, cleared.size)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
    }

    @Test
    fun referSummaryForStoredReferralAndBackFromFormReturnsToIt() {
        // A stored active, unexpired referral makes the screen open on its summary, which is read
        // below without any wait.
        AppTestSupport.local.saveReferral(ReferralModel.Referral("MAYA10", "2027-06-30T00:00:00Z", isExpired = false, isActive = true))
        // The campaign id is empty, and the last assertion expects no tracking request, so an
        // empty id sends none even though the notification flag is set.
        val intent = Intent(app, ReferActivity::class.java).putExtra("is_from_notification", true).putExtra("campaignId", "")
        val a = Robolectric.buildActivity(ReferActivity::class.java, intent).setup().get()
        assertEquals("MAYA10", a.text(R.id.tvReferralCode))
        waitFor { a.text(R.id.tvHistory).contains("Jo Park") }
        a.findViewById<TextView>(R.id.btnEdit).performClick()
        // Runs the work the edit click posted to the main looper, so the form is on screen before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("MAYA10", a.text(R.id.edtReferralCode))
        // Back from the form returns to the summary and must neither finish the screen nor send
        // tracking.
        a.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("MAYA10", a.text(R.id.tvReferralCode))
        assertTrue(!a.isFinishing && sent("/api/notification_tracking").isEmpty())
    }

    @Test
    fun expiredReferralShowsFormWhoseCodeLeadsToSummary() {
        // An expired referral opens the form instead, so the summary's text view does not exist
        // yet and findViewById returns null.
        AppTestSupport.local.saveReferral(ReferralModel.Referral("MAYA10", "2025-01-01T00:00:00Z", isExpired = true, isActive = true))
        val a = Robolectric.buildActivity(ReferActivity::class.java).setup().get()
        assertEquals(null, a.findViewById<TextView>(R.id.tvReferralCode))
        a.findViewById<EditText>(R.id.edtReferralCode).setText("MAYA27")
        a.findViewById<TextView>(R.id.btnSubmit).performClick()
        // The safe call is needed because the summary view only appears after the submitted code
        // is accepted.
        waitFor { a.findViewById<TextView>(R.id.tvReferralCode)?.text?.toString() == "MAYA27" }
        assertTrue(sent("/api/v3/referral/edit_code").single().contains("MAYA27"))
    }
}
