package com.ralvalix.pegasus.ui

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.App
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import server.StubServer
import unnamed.AccountTestSupport
import unnamed.AccountTestSupport.waitFor
import unnamed.LocalDataSource
import unnamed.UserInfoChanged

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = AccountTestSupport.start()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun aboutShowsTheServersContent() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val content = about.findViewById<TextView>(R.id.tvContent)
        waitFor { content.text.isNotEmpty() }
        assertEquals("Harbor Cabs takes you across the Bay, day and night.", content.text.toString())
    }

    @Test
    fun emergencyContactsListAddAndRemove() {
        val screen = Robolectric.buildActivity(EmergencyActivity::class.java).setup().get()
        val list = screen.findViewById<LinearLayout>(R.id.llContacts)
        fun rows() = (0 until list.childCount).map { ((list.getChildAt(it) as LinearLayout).getChildAt(0) as TextView).text.toString() }
        waitFor { list.childCount == 1 }
        assertEquals(listOf("Jun Lin  +14155550177"), rows())

        screen.findViewById<EditText>(R.id.edtName).setText("Ada Lin")
        screen.findViewById<EditText>(R.id.edtPhone).setText("+14155550188")
        screen.findViewById<Button>(R.id.btnAdd).performClick()
        waitFor { list.childCount == 2 }
        assertEquals("Ada Lin  +14155550188", rows()[1])

        ((list.getChildAt(0) as LinearLayout).getChildAt(1) as Button).performClick()
        waitFor { list.childCount == 1 }
        assertEquals(listOf("Ada Lin  +14155550188"), rows())
    }

    @Test
    fun savedProfileEditIsSentStoredAndPosted() {
        AccountTestSupport.launchToHome()
        val app = RuntimeEnvironment.getApplication() as App
        val changes = mutableListOf<UserInfoChanged>()
        val listener = object { @Subscribe fun on(e: UserInfoChanged) { changes.add(e) } }
        app.component.eventBus().register(listener)

        val controller = Robolectric.buildActivity(ProfileActivity::class.java).setup()
        val screen = controller.get()
        assertEquals("Maya", screen.findViewById<EditText>(R.id.edtFirstName).text.toString())
        screen.findViewById<EditText>(R.id.edtLastName).setText("Lin-Park")
        screen.findViewById<Button>(R.id.btnSave).performClick()
        waitFor { screen.isFinishing }

        assertEquals(1, changes.size)
        assertTrue(server.received.any { it.first == "editProfile" && it.second.contains("\"lastName\":\"Lin-Park\"") })
        assertEquals("Lin-Park", LocalDataSource(app, com.google.gson.Gson()).getUserInfo()!!.lastName)
    }
}
