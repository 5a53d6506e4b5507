/*
 * A popup whose record button toggles between start and send, plus a cancel button. setUp must run
 * before reset, openPanel or any tap, because it creates the button that reset labels. Each press
 * calls the constructor callbacks first and then the optional Listener. Finishing and cancelling
 * both ask the listener to dismiss, and the popup does not close itself.
 */
package unnamed

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import com.qupworld.applecabs.R

/** A record panel over [anchor]: Record starts, Send finishes, Cancel drops the recording. */
class RecordPopup(
    private val anchor: View,
    private val onRecordStart: () -> Unit,
    private val onRecordFinish: () -> Unit,
    private val onRecordCancelled: () -> Unit
) : PopupWindow(anchor.context) {
    interface Listener {
        fun onRecordStateChanged(state: Int)
        fun onDismissRequested()
    }

    private var listener: Listener? = null
    /**
     * Tells which half of the toggle comes next; reset clears it without calling any callback.
     */
    private var recording = false
    private lateinit var record: Button
    var isPanelOpen = false
        private set

    fun setListener(listener: Listener) { this.listener = listener }

    fun setUp() {
        val context = anchor.context
        record = Button(context)
        record.setOnClickListener {
            if (recording) {
                recording = false
                onRecordFinish()
                listener?.onDismissRequested()
            } else {
                recording = true
                record.setText(R.string.record_send)
                onRecordStart()
                // Only 1 is sent from here, when recording starts.
                listener?.onRecordStateChanged(1)
            }
        }
        val cancel = Button(context).apply { setText(android.R.string.cancel) }
        cancel.setOnClickListener { onRecordCancelled(); listener?.onDismissRequested() }
        contentView = LinearLayout(context).apply { addView(record); addView(cancel) }
        width = LinearLayout.LayoutParams.MATCH_PARENT
        height = LinearLayout.LayoutParams.WRAP_CONTENT
        reset()
    }

    fun reset() {
        recording = false
        // setUp calls this too, so the button's first label is the start text.
        record.setText(R.string.record_start)
    }

    fun openPanel() {
        isPanelOpen = true
        showAsDropDown(anchor)
    }

    fun closePanel() = dismiss()

    /**
     * Clears isPanelOpen on every dismiss call, whether it comes through closePanel or elsewhere.
     */
    override fun dismiss() {
        isPanelOpen = false
        super.dismiss()
    }
}
