/*
 * Exercises the app's remote data source, both socket and HTTP calls, against a StubServer. It
 * records SocketEvent and BookStatusEvent posts from the app's Otto bus into events. setUp starts
 * a signed-in server and registers the subscriber; tearDown disconnects the socket before stopping
 * the server. Socket tests first call registered(), and then use server.push to send server
 * events. Each test then waits for the stored booking, the notifications or the login state to
 * change. HTTP tests call suspend methods inside runBlocking and check the server's received log
 * for token refreshes.
 */
package unnamed

import android.app.NotificationManager
import com.squareup.otto.Subscribe
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StubServer
import unnamed.AppTestSupport.waitFor

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private lateinit var server: StubServer
    /**
     * A getter, so the data source is looked up from the app component on each use rather than
     * held by the test.
     */
    private val remote get() = AppTestSupport.app.component.remoteDataSource()
    private val events = mutableListOf<Any>()
    /**
     * Both handlers add to the same list, so tests look events up by type.
     */
    private val subscriber = object {
        @Subscribe fun on(e: SocketEvent) { events += e }
        @Subscribe fun on(e: BookStatusEvent) { events += e }
    }

    @Before
    fun setUp() {
        server = AppTestSupport.start()
        AppTestSupport.app.component.eventBus().register(subscriber)
    }

    @After
    fun tearDown() {
        remote.disconnectSocket()
        server.stop()
    }

    private fun registered() {
        // firstName is cleared so the register answer can be seen restoring it.
        AppTestSupport.local.saveUserInfo(AppTestSupport.local.getUserInfo()!!.apply { firstName = null })
        remote.initSocket(server.socketUrl)
        // The reconnect SocketEvent marks the socket as registered. Pushes sent before it could be
        // missed.
        assertTrue(waitFor { events.any { it is SocketEvent && it.type == "reconnect" } })
    }

    @Test
    fun registerWithStoredLoginSavesUserInfoAndPostsReconnect() {
        registered()
        assertTrue(server.received.any { it.first == "register" })
        assertEquals("Maya", AppTestSupport.local.getUserInfo()!!.firstName)
    }

    @Test
    fun pushesChangeStoredBookingNotifyAndPost() {
        registered()
        val notifications = shadowOf(AppTestSupport.app.getSystemService(NotificationManager::class.java))
        // a drop-off may name its booking only in its stop info
        for ((event, status) in listOf("accept" to 2, "drop" to 3)) {
            // The accept push names its booking at the top level, while the drop push names it
            // only inside info, so both lookups are covered.
            server.push(event, mapOf("id" to "B2001", "status" to status) +
                if (event == "drop") ("info" to mapOf("bookId" to "B2001")) else ("bookId" to "B2001"))
            // The test waits for each status before the next push, so the stored status moves from
            // 2 to 3 in order.
            assertTrue(waitFor { AppTestSupport.local.getBooking("B2001")?.status == status })
        }
        assertTrue(notifications.allNotifications.isNotEmpty())
        assertTrue(events.any { it is BookStatusEvent && it.book.bookId == "B2001" })
        // the server's store follows the pushes, so its later answers agree
        assertEquals(3, runBlocking { remote.getListBookings(1, 20) }.first { it.bookId == "B2001" }.status)
    }

    @Test
    fun cancelResultDeletesTheBookingOnlyOnSuccess() {
        registered()
        // returnCode 0 is the successful cancel and 1 is the failed one.
        server.push("cancelResult", mapOf("bookId" to "B2001", "returnCode" to 0))
        server.push("cancelResult", mapOf("bookId" to "B1998", "returnCode" to 1))
        // a successful cancel reloads the bookings from the server
        assertTrue(waitFor { server.received.count { it.first == "getAllBookings" } == 2 })
        assertTrue(waitFor { AppTestSupport.local.getBooking("B1998") == null && AppTestSupport.local.getBooking("B2001") != null })
    }

    @Test
    fun kickOutLogsOut() {
        registered()
        server.push("doAnything", mapOf("action" to "kickOut", "code" to "deleted", "deletedBy" to "admin"))
        assertTrue(waitFor { !AppTestSupport.local.isLoggedIn() })
    }

    @Test
    fun retryRefreshesTheTokenOnceOnInvalidRequest() = runBlocking {
        // A token the server does not accept, so the first call fails and must trigger one refresh
        // through /oauth/app/token and a retry.
        AppTestSupport.local.saveToken("""{"accessToken":"stale"}""")
        assertTrue(remote.getPointInfo() != null)
        assertEquals(1, server.received.count { it.first == "/oauth/app/token" })
        // getToken hands back the refreshed access token string.
        assertEquals("tok-u1001-current", AppTestSupport.local.getToken())
    }

    @Test
    fun otherErrorsAreThrownWithoutRefresh() = runBlocking {
        // runCatching turns the thrown error into a value. The cast fails the test if the error is
        // not an ApiException.
        val error = runCatching { remote.getFaceMaskAuthSetting(HashMap()) }.exceptionOrNull()
        assertEquals("not_found", (error as ApiException).error)
        assertFalse(server.received.any { it.first == "/oauth/app/token" })
    }

    @Test
    fun checkFleetCodeStoresFleetInfoOnlyOnCode200() = runBlocking {
        remote.checkFleetCode(server.url, "NOPE", null, null, null)
        // A code that is not answered with 200 leaves nothing stored for it.
        assertNull(AppTestSupport.local.getSavedFleetInfo<FleetCodeResponse>("NOPE", server.url))
        remote.checkFleetCode(server.url, "HARBOR", null, null, null)
        // The fleet info sent as HARBOR is looked up by its lower-case code, so the lookup here
        // uses lower case too.
        assertEquals(200, AppTestSupport.local.getSavedFleetInfo<FleetCodeResponse>("harbor", server.url)?.code)
    }
}
