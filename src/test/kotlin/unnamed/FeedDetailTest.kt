/*
 * Follows the events web flow. EventsActivity's WebView loads a list page from the StubServer, and
 * each of its links is fed to the WebViewClient to collect the intent it starts. The first intent
 * builds FeedDetailActivity, whose page is fetched and whose JSBridge object is called as the
 * page's script would call it. The test checks the share chooser with the server-made link, and
 * that a load error leaves the page shown. It also checks that a close call from another thread
 * finishes the screen only once the main looper runs.
 */
package unnamed

import android.content.Intent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.ui.events.EventsActivity
import com.ralvalix.pegasus.ui.feed_detail.FeedDetailActivity
import java.lang.reflect.Proxy
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.AppTestSupport.waitFor

@RunWith(RobolectricTestRunner::class)
class FeedDetailTest {
    @Test
    fun eventPageLoadsAndBridgeSharesAndCloses() {
        val server = AppTestSupport.start()
        try {
            // A referral code is stored so the deep-link request sent for sharing can be checked
            // for it.
            AppTestSupport.local.saveUserInfo(AppTestSupport.local.getUserInfo()!!.apply { referral = mapOf("referralCode" to "MAYA10") })
            // Each event of the list page and its leaderboard opens as the event page reads it
            val events = Robolectric.buildActivity(EventsActivity::class.java).setup().get()
            val list = shadowOf(events.findViewById<WebView>(R.id.wvEvents))
            // Each href value runs up to the next quote and is resolved against the list page's
            // own URL, so relative links work. readText performs a real HTTP GET against the
            // server.
            val opened = Regex("href=\"([^\"]+)").findAll(URL(list.lastLoadedUrl).readText()).map {
                // The client is called with a null WebView, so these links must be handled without
                // it.
                list.webViewClient.shouldOverrideUrlLoading(null, URL(URL(list.lastLoadedUrl), it.groupValues[1]).toString())
                // findAll yields a lazy sequence, and toList runs it in link order, each step
                // taking the one intent its link started.
                shadowOf(events).nextStartedActivity
            }.toList()
            // Each event has a plain link and a leaderboard link, in page order.
            assertEquals(listOf("e1" to false, "e1" to true, "e2" to false, "e2" to true),
                opened.map { it.getStringExtra("eventId") to it.getBooleanExtra("toLeaderBoard", false) })
            val activity = Robolectric.buildActivity(FeedDetailActivity::class.java, opened[0]).setup().get()
            val web = shadowOf(activity.findViewById<WebView>(R.id.wvContent))
            // The detail URL carries the stored user's id, the event id and the user type.
            assertEquals("${server.url}/web/events-detail?userId=u1001&eventId=e1&userType=passenger", web.lastLoadedUrl)
            assertTrue(URL(web.lastLoadedUrl).readText().contains("Summer ride challenge"))

            val bridge = web.getJavascriptInterface("JSBridge") as FeedDetailFragment.JsBridge
            bridge.showMessageInNative("""{"action":"shareEventUIView","shareUrl":"https://events.example/e1?x=1"}""")
            // The chooser is started only after the deep-link answer arrives, hence the wait.
            assertTrue(waitFor { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER })
            val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            // The shared text is the server's short link, not the shareUrl named in the message.
            assertEquals("${server.url}/s/event-e1", share.getStringExtra(Intent.EXTRA_TEXT))
            assertTrue(server.received.any { it.first == "/api/v3/deeplink" && it.second.contains("MAYA10") })

            // A failed image of the page leaves the page shown
            val sub = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> false } as WebResourceRequest
            web.webViewClient.onReceivedError(activity.findViewById(R.id.wvContent), sub, null)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.wvContent).visibility)

            // The page calls the bridge on its own thread; the screen is left on the main thread
            Thread { bridge.showMessageInNative("""{"action":"close"}""") }.apply { start(); join() }
            // The close is posted to the main thread, so the screen is not finishing until the
            // looper runs.
            assertFalse(activity.isFinishing)
            assertTrue(waitFor { activity.isFinishing })
            // Closing the detail screen starts EventsActivity.
            assertEquals(EventsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        } finally {
            server.stop()
        }
    }
}
