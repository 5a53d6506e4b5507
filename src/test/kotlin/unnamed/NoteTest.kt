/*
 * Robolectric tests cover the note screen. In edit mode, a note with one saved image gets typed
 * text and a picked, cropped image. The saved image is then deleted through the detail view's
 * menu. Saving uploads the new image and posts the finished Note on the Otto event bus, where a
 * Posted subscriber collects it. In view mode the save and delete actions are hidden, the text
 * cannot be edited, and back leaves the screen.
 */
package unnamed

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.ui.note.NoteActivity
import com.squareup.otto.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import unnamed.AppTestSupport.waitFor

@RunWith(RobolectricTestRunner::class)
class NoteTest {
    /**
     * Otto subscriber that records every Note posted on the bus, so the test can read what the
     * screen posted on save.
     */
    class Posted {
        val notes = ArrayList<Note>()
        @Subscribe
        fun onNote(note: Note) { notes.add(note) }
    }

    @Test
    fun editedNoteUploadsItsImageAndPostsTheNote() {
        val server = AppTestSupport.start()
        try {
            val posted = Posted().also { AppTestSupport.app.component.eventBus().register(it) }
            // Starts in edit mode with one stored image, so after picking the row holds two.
            val intent = NoteActivity.createIntent(AppTestSupport.app, Note(arrayListOf("notes/old.jpg")), "edit")
            val activity = Robolectric.buildActivity(NoteActivity::class.java, intent).setup().get()
            activity.findViewById<EditText>(R.id.edtInstructions).setText("Two bottles of water")
            // Tapping the instruction label opens the photo dialog that pickImage drives.
            activity.findViewById<View>(R.id.tvInstruction).performClick()
            pickImage(activity)
            val row = activity.findViewById<android.widget.LinearLayout>(R.id.llImages)
            assertEquals(2, row.childCount)
            assertEquals(View.GONE, row.getChildAt(1).findViewById<View>(R.id.pbImage).visibility)
            // The picture shows in the row and opens its detail with delete; back returns to the note
            row.getChildAt(1).performClick()
            val detail = activity.findViewById<View>(R.id.llImageDetail)
            assertTrue(row.isShown && detail.isShown && activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.actionDelete).isVisible)
            activity.onBackPressed()
            assertTrue(row.isShown && !detail.isShown && !activity.isFinishing)
            // Deleting the saved picture keeps the picked one
            row.getChildAt(0).performClick()
            activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.actionDelete, 0)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            assertTrue(waitFor { row.childCount == 1 })
            activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.actionSave, 0)
            assertTrue(waitFor { posted.notes.isNotEmpty() })
            assertEquals("Two bottles of water", posted.notes[0].content)
            // Only the picked image survives, under a notes/crop_ path, and notes/old.jpg is gone.
            assertTrue(posted.notes[0].images!!.single().startsWith("notes/crop_"))
            assertTrue(server.received.any { it.first == "/api/v3/delivery/upload" })
            assertTrue(activity.isFinishing)
        } finally {
            server.stop()
        }
    }

    @Test
    fun viewModeHidesSaveAndDelete() {
        // A NoteData with two nulls and the text "Gate 4", opened in view mode.
        val intent = NoteActivity.createIntent(AppTestSupport.app, NoteData(null, null, "Gate 4"), "view")
        val activity = Robolectric.buildActivity(NoteActivity::class.java, intent).setup().get()
        // The condition never holds, so waitFor spends its whole wait letting pending startup work
        // run before the menu is read.
        waitFor(1) { false }
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        assertFalse(menu.findItem(R.id.actionSave).isVisible)
        assertFalse(menu.findItem(R.id.actionDelete).isVisible)
        assertFalse(activity.findViewById<EditText>(R.id.edtInstructions).isEnabled)
        assertEquals("Gate 4", activity.findViewById<TextView>(R.id.tvInstructions).text.toString())
        // Back on the note itself leaves it
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
