/*
 * Drives Home's account tab under Robolectric against a StubServer started from the passenger data
 * file before each test and stopped after it. Each test builds HomeActivity, then runs the main
 * looper through AppTestSupport.waitFor until the fragment in contentFrame has a view. It then
 * reads that view's texts and visibility, clicks its rows and checks which activity the
 * application's shadow recorded as started. The second test must change the server data and the
 * stored user before Home is built, because the tab reads them while it is set up. The third test
 * registers on the app's event bus and picks a language, which recreates Home.
 */
package unnamed

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.fasterxml.jackson.databind.ObjectMapper
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.App
import com.ralvalix.pegasus.ui.about.AboutActivity
import com.ralvalix.pegasus.ui.emergency.EmergencyActivity
import com.ralvalix.pegasus.ui.events.EventsActivity
import com.ralvalix.pegasus.ui.home.HomeActivity
import com.ralvalix.pegasus.ui.home.singlemenu.MenuInboxActivity
import com.ralvalix.pegasus.ui.home.singlemenu.MenuPaymentActivity
import com.ralvalix.pegasus.ui.home.singlemenu.MyBookActivity
import com.ralvalix.pegasus.ui.point.PointActivity
import com.ralvalix.pegasus.ui.profile.ProfileActivity
import com.ralvalix.pegasus.ui.promo.PromoActivity
import com.ralvalix.pegasus.ui.refer.ReferActivity
import com.squareup.otto.Subscribe
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import java.io.File
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import server.StubServer

@RunWith(RobolectricTestRunner::class)
class AccountTabFragmentTest {
    /**
     * Set in setUp, and replaced by rowsFollowTheStoredUserAndFleet with a server started from an
     * edited copy of the data. tearDown stops whatever this field holds at the end, so a
     * replacement must be assigned back here.
     */
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        // With signedIn left true, start stores the data file's user and token and points the
        // app's URL preferences at the server. This happens before any activity is built, so each
        // test builds Home only after it.
        server = AppTestSupport.start()
    }

    @After
    fun tearDown() = server.stop()

    private fun openTab(): View {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The fragment's view exists only after pending main-looper work has run. waitFor idles
        // the looper repeatedly for up to 10 seconds, and this assert fails the test before the !!
        // on the next line can meet a null.
        assertTrue(AppTestSupport.waitFor { home.supportFragmentManager.findFragmentById(R.id.contentFrame)?.view != null })
        return home.supportFragmentManager.findFragmentById(R.id.contentFrame)!!.requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Compares only this view's own visibility, so INVISIBLE and GONE both count as not shown,
     * whatever the parents' visibility is.
     */
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** Clicks the view and returns the screen it opened. */
    private fun View.opens(id: Int): String? {
        findViewById<View>(id).performClick()
        // Reading nextStartedActivity takes the intent off the application's queue, so calls in a
        // row each see the next started screen. It returns null once the queue is empty.
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className
    }

    @Test
    fun tabShowsTheUserAndEveryRowOpensItsScreen() {
        val tab = openTab()
        assertEquals("Maya Lin", tab.text(R.id.tvTextPersonal))
        // The label and the id are joined by a colon with no space.
        assertEquals("Support ID:SP-1001", tab.text(R.id.tvSupportId))
        assertEquals(true, tab.shown(R.id.imvVIP))
        assertEquals("Harbor Quests", tab.text(R.id.tvQuests))
        // Each entry of server.received holds the request path or event name first, so the avatar
        // download is found by its path.
        assertTrue(AppTestSupport.waitFor { server.received.any { it.first == "/images/avatars/u1001.jpg" } }) // the avatar, from the server's image address
        // The stand-in user is no guest: the three rows are hidden
        assertEquals(listOf(false, false, false), listOf(R.id.tvMyActivity, R.id.tvPayment, R.id.tvInbox).map { tab.shown(it) })
        // Three views lead to ProfileActivity: the avatar, the name and the view-profile text.
        val rows = mapOf(
            R.id.imvAvatarProfile to ProfileActivity::class, R.id.tvTextPersonal to ProfileActivity::class, R.id.tvTextViewProfile to ProfileActivity::class,
            R.id.tvPromo to PromoActivity::class, R.id.tvRefer to ReferActivity::class, R.id.tvEmergency to EmergencyActivity::class,
            R.id.tvAbout to AboutActivity::class, R.id.tvQuests to EventsActivity::class, R.id.tvMemberShip to PointActivity::class,
        )
        // Each click must start exactly the mapped screen. A click that starts nothing gives null
        // and fails the comparison.
        rows.forEach { (id, screen) -> assertEquals(screen.java.name, tab.opens(id)) }

        tab.findViewById<View>(R.id.tvSupport).performClick()
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().listView.adapter.count) // email and call; chat is off

        // The copy button puts the bare id on the clipboard, without the label shown in
        // tvSupportId.
        tab.findViewById<View>(R.id.imvCopy).performClick()
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("SP-1001", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun rowsFollowTheStoredUserAndFleet() {
        // The fleet without emergency and membership; a guest of rank 2 without support id
        server.stop()
        val mapper = ObjectMapper()
        // Jackson reads the file as an untyped map, and the casts let nested objects be edited in
        // place.
        @Suppress("UNCHECKED_CAST") val data = mapper.readValue(File("stubs/server/passenger.json"), Map::class.java) as MutableMap<String, Any?>
        // putAll overwrites only these two keys of the fleet object and keeps the rest of the data
        // file.
        @Suppress("UNCHECKED_CAST") (data["fleet"] as MutableMap<String, Any?>).putAll(mapOf("emergency" to false, "membership" to mapOf("isActive" to false)))
        // The edited data goes to a temporary file removed when the JVM exits; the new server must
        // be started before its URL can be stored.
        server = StubServer.start(File.createTempFile("passenger", ".json").apply { deleteOnExit(); writeBytes(mapper.writeValueAsBytes(data)) })
        // commit writes synchronously, so the preference is in place before Home reads it.
        AppTestSupport.app.getSharedPreferences("app", 0).edit().putString("server_url", server.url).commit()
        // The stored user is changed after setUp signed in, and no server call is needed for the
        // tab to read the change.
        AppTestSupport.local.saveUserInfo(AppTestSupport.local.getUserInfo()!!.apply { guest = true; rank = 2; supportId = "" })

        val tab = openTab()
        assertEquals(false, tab.shown(R.id.imvVIP))
        // Each hidden row is checked together with its divider view.
        assertEquals(listOf(false, false, false), listOf(R.id.tvSupportId, R.id.view6, R.id.imvCopy).map { tab.shown(it) })
        assertEquals(listOf(false, false), listOf(R.id.tvMemberShip, R.id.viewMember).map { tab.shown(it) })
        assertEquals(listOf(false, false), listOf(R.id.tvEmergency, R.id.view3).map { tab.shown(it) })
        // Rows hidden for the signed-in user in the first test are shown for a guest, and each
        // opens its own screen.
        assertEquals(MyBookActivity::class.java.name, tab.opens(R.id.tvMyActivity))
        assertEquals(MenuPaymentActivity::class.java.name, tab.opens(R.id.tvPayment))
        assertEquals(MenuInboxActivity::class.java.name, tab.opens(R.id.tvInbox))
    }

    @Test
    fun languagePickShowsHomeAndTheTabInIt() {
        // Home is built directly here because the test needs the activity itself, not only the
        // tab's view.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertTrue(AppTestSupport.waitFor { home.supportFragmentManager.findFragmentById(R.id.contentFrame)?.view != null })
        val updates = mutableListOf<UpdateEvent>()
        // Otto finds subscriber methods through the @Subscribe annotation on the registered
        // object's class, so an anonymous object is enough.
        val listener = object { @Subscribe fun on(e: UpdateEvent) { updates.add(e) } }
        (RuntimeEnvironment.getApplication() as App).component.eventBus().register(listener)
        home.findViewById<View>(R.id.tv_language).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(2, dialog.listView.adapter.count) // English and Español, the languages the app ships
        // Index 1 is the second entry of the two-language list.
        shadowOf(dialog).clickOnItem(1)
        // The language change and the recreation of Home are posted, so the looper is idled before
        // any state is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one UpdateEvent must reach the bus per language pick.
        assertEquals(1, updates.size)
        assertEquals("es", Locale.getDefault().language)
        assertTrue(home.isDestroyed)
        // The recreated Home is the only resumed activity, and single() fails if there is none or
        // more than one.
        val again = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single() as HomeActivity
        assertEquals("Buscar un lugar", again.findViewById<TextView>(R.id.btnSearchLocation).text.toString())
        assertTrue(AppTestSupport.waitFor { again.supportFragmentManager.findFragmentById(R.id.contentFrame)?.view != null })
        // Both texts of the rebuilt tab must come out in Spanish.
        assertEquals(listOf("Ver perfil", "Idioma"), listOf(R.id.tvTextViewProfile, R.id.tv_language).map { again.findViewById<TextView>(it).text.toString() })
        // Restores the JVM-wide default locale so later tests in the same process read English
        // strings.
        Locale.setDefault(Locale.US)
    }
}
