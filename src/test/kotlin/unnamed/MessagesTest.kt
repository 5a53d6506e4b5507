/*
 * Robolectric tests exercise the booking chat screen against the stub server's socket and upload
 * endpoint, plus a pickImage helper that NoteTest also uses. Each test opens the chat for booking
 * B2001 only after the socket has put that booking in local storage. Typed messages go out as
 * "chat" socket messages that the server records, and driver messages come back in through
 * server.chatAsDriver. The fragment's adapter is read to see what the screen shows. A cancel
 * pushed for the booking closes the screen.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.ui.messages.MessagesActivity
import com.ralvalix.pegasus.ui.note.NoteActivity
import com.ralvalix.pegasus.util.CropActivity
import java.io.File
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
import server.StubServer
import unnamed.AppTestSupport.waitFor

/** Picks a PNG from the library through the photo dialog and passes it through CropActivity, as a person would. */
internal fun pickImage(activity: Activity) {
    // Granting camera and storage first lets the library button go straight to the picker instead
    // of asking for permissions.
    shadowOf(AppTestSupport.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnLibrary).performClick()
    // A real 4x4 PNG is written to the cache directory, so the crop step receives a readable image
    // file.
    val png = File(activity.cacheDir, "pick.png")
    png.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    val pick = shadowOf(activity).nextStartedActivityForResult.intent
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
    // The pick result makes the activity launch CropActivity for a result. That crop activity is
    // built from the same intent, and its result code and data are handed back unchanged, in the
    // same order as on a device.
    val crop = shadowOf(activity).nextStartedActivityForResult.intent
    assertEquals(CropActivity::class.java.name, crop.component!!.className)
    val cropped = Robolectric.buildActivity(CropActivity::class.java, crop).create().get()
    shadowOf(activity).receiveResult(crop, shadowOf(cropped).resultCode, shadowOf(cropped).resultIntent)
}

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    private lateinit var server: StubServer
    private val remote get() = AppTestSupport.app.component.remoteDataSource()

    @Before
    fun start() {
        server = AppTestSupport.start()
        remote.initSocket(server.socketUrl)
        // Opening the chat needs B2001 saved locally, so setup waits until the socket has
        // delivered it.
        assertTrue(waitFor { AppTestSupport.local.getBooking("B2001") != null })
    }

    @After
    fun stop() {
        remote.disconnectSocket()
        server.stop()
    }

    private fun open(): Pair<MessagesActivity, MessagesFragment> {
        val activity = Robolectric.buildActivity(MessagesActivity::class.java, MessagesActivity.createIntent(AppTestSupport.app, "B2001")).setup().get()
        return activity to activity.supportFragmentManager.findFragmentById(R.id.contentFrame) as MessagesFragment
    }

    /**
     * True when any recorded "chat" message body contains the text, whatever else it carries.
     */
    private fun sent(text: String) = server.received.any { it.first == "chat" && it.second.contains(text) }
    /**
     * The content of every row in the adapter, in display order.
     */
    private fun shown(fragment: MessagesFragment) = (0 until fragment.adapter.count).map { fragment.adapter.getItem(it)!!.content }

    @Test
    fun chatLoadsSendsReceivesAndUploads() {
        val (activity, fragment) = open()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertEquals("Sam Ortiz", toolbar.title)
        assertEquals("Toyota Prius \u2022 8ABC123", toolbar.subtitle)
        assertTrue(waitFor { shown(fragment) == listOf("Hi, I am on my way.", "Thanks, I am at the main door.") })

        // Tapping a message opens it as a note in view mode
        fragment.adapter.getView(0, null, activity.findViewById<ListView>(R.id.lvMessages)).performClick()
        val note = shadowOf(activity).nextStartedActivity
        assertEquals(NoteActivity::class.java.name, note.component!!.className)
        assertEquals("view", note.getStringExtra("mode"))

        // The send button follows the text; a typed message is sent over the socket and stored
        val text = activity.findViewById<EditText>(R.id.edtMessages)
        val send = activity.findViewById<View>(R.id.imvSend)
        assertFalse(send.isEnabled)
        text.setText("Blue jacket")
        assertTrue(send.isEnabled)
        send.performClick()
        assertFalse(send.isEnabled)
        // The sent message becomes the third row, after the two loaded ones. The test waits for
        // its status to reach 1 as well as for the socket message.
        assertTrue(waitFor { sent("Blue jacket") && fragment.adapter.getItem(2)!!.status == 1 })

        // A template message
        activity.findViewById<View>(R.id.imvTemplate).performClick()
        // The template picker is the latest popup window; its first child is the template whose
        // text must be messages_hello.
        val templates = shadowOf(AppTestSupport.app).latestPopupWindow.contentView as ViewGroup
        templates.getChildAt(0).performClick()
        assertTrue(waitFor { sent(activity.getString(R.string.messages_hello)) })

        // The driver's messages appear; one for another booking does not
        server.chatAsDriver("B1998", "Other ride")
        server.chatAsDriver("B2001", "I am outside")
        assertTrue(waitFor { "I am outside" in shown(fragment) })
        assertFalse("Other ride" in shown(fragment))

        // A picked image is uploaded and its path sent
        activity.findViewById<View>(R.id.imvCamera).performClick()
        pickImage(activity)
        // The upload endpoint must be hit, and a chat message must carry a path containing
        // "chat/crop_".
        assertTrue(waitFor { server.received.any { it.first == "/api/v3/chat/upload" } && sent("chat/crop_") })
    }

    @Test
    fun canceledBookingClosesTheChat() {
        val (activity, _) = open()
        server.push("cancel", mapOf("id" to "B2001", "bookId" to "B2001"))
        assertTrue(waitFor { activity.isFinishing })
    }
}
