/*
 * Robolectric tests for three account screens: about, emergency contacts and profile, each run
 * against a stub server. The server starts before each test and stops after it. Each test builds
 * the screen with Robolectric, polls with AppTestSupport.waitFor until asynchronous loading has
 * reached the views, and then checks what is shown. The profile test also opens the app's socket
 * and registers an event-bus listener, so it can check the sent message, the stored user and the
 * posted event together.
 */
package com.ralvalix.pegasus.ui

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.ui.about.AboutActivity
import com.ralvalix.pegasus.ui.emergency.EmergencyActivity
import com.ralvalix.pegasus.ui.profile.ProfileActivity
import com.squareup.otto.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import server.StubServer
import unnamed.AppTestSupport
import unnamed.UserInfoChanged

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        // Each test gets its own server, and tearDown stops it so that none outlives its test.
        server = AppTestSupport.start()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun aboutShowsTheServersContent() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val content = about.findViewById<TextView>(R.id.tvContent)
        // waitFor only returns whether the condition came true, so assertTrue turns a timeout into
        // a failure instead of letting the test go on to compare empty text.
        assertTrue(AppTestSupport.waitFor { content.text.isNotEmpty() })
        assertEquals("Harbor Cabs takes you across the Bay, day and night.", content.text.toString())
    }

    @Test
    fun emergencyContactsListAddAndRemove() {
        val screen = Robolectric.buildActivity(EmergencyActivity::class.java).setup().get()
        val list = screen.findViewById<LinearLayout>(R.id.llContacts)
        // Each row is a LinearLayout whose child 0 holds the "name  phone" text and whose child 1
        // is the remove button clicked below.
        fun rows() = (0 until list.childCount).map { ((list.getChildAt(it) as LinearLayout).getChildAt(0) as TextView).text.toString() }
        // The server seeds exactly one contact, so the list must settle at one row before the add.
        assertTrue(AppTestSupport.waitFor { list.childCount == 1 })
        assertEquals(listOf("Jordan Lin  +14155550177"), rows())

        screen.findViewById<EditText>(R.id.edtName).setText("Ada Lin")
        screen.findViewById<EditText>(R.id.edtPhone).setText("+14155550188")
        screen.findViewById<Button>(R.id.btnAdd).performClick()
        // The new contact is expected at the end of the list (index 1), after the seeded one.
        assertTrue(AppTestSupport.waitFor { list.childCount == 2 })
        assertEquals("Ada Lin  +14155550188", rows()[1])

        ((list.getChildAt(0) as LinearLayout).getChildAt(1) as Button).performClick()
        // Removing row 0 drops the seeded contact and leaves only the one added here.
        assertTrue(AppTestSupport.waitFor { list.childCount == 1 })
        assertEquals(listOf("Ada Lin  +14155550188"), rows())
    }

    @Test
    fun savedProfileEditIsSentStoredAndPosted() {
        val app = AppTestSupport.app
        app.component.remoteDataSource().initSocket(server.socketUrl) // Home's socket, registered with the stored login
        val changes = mutableListOf<UserInfoChanged>()
        // Otto finds handlers by the @Subscribe annotation, so an anonymous object is enough to
        // collect every UserInfoChanged posted while it is registered.
        val listener = object { @Subscribe fun on(e: UserInfoChanged) { changes.add(e) } }
        app.component.eventBus().register(listener)

        val controller = Robolectric.buildActivity(ProfileActivity::class.java).setup()
        val screen = controller.get()
        assertEquals("Maya", screen.findViewById<EditText>(R.id.edtFirstName).text.toString())
        screen.findViewById<EditText>(R.id.edtLastName).setText("Lin-Park")
        screen.findViewById<Button>(R.id.btnSave).performClick()
        // The screen finishes once the save completes, so waiting for that makes the message,
        // storage and event checks below run after the save, not during it.
        assertTrue(AppTestSupport.waitFor { screen.isFinishing })

        // Exactly one event is expected; a duplicate post would fail here.
        assertEquals(1, changes.size)
        assertTrue(server.received.any { it.first == "editProfile" && it.second.contains("\"lastName\":\"Lin-Park\"") })
        // The edited name must also reach the local store, not only the server.
        assertEquals("Lin-Park", AppTestSupport.local.getUserInfo()!!.lastName)
    }
}
