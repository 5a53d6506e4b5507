/*
 * A popup under its anchor, holding one TextView per message. setUp must run before openPanel,
 * since it builds the content view and sizes the window. A tap hands the message on and asks the
 * listener to dismiss. The open flag is set in openPanel and cleared in dismiss, which closePanel
 * also goes through.
 */
package unnamed

import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

/** A panel over [anchor] listing [messages]; tapping one sends it through [onSelected]. */
class TemplatePopup(private val anchor: View, private val messages: List<String>, private val onSelected: (String) -> Unit) : PopupWindow(anchor.context) {
    interface Listener {
        fun onPanelStateChanged(state: Int)
        fun onDismissRequested()
    }

    private var listener: Listener? = null
    /**
     * Readable from outside but changed only by openPanel and dismiss.
     */
    var isPanelOpen = false
        private set

    fun setListener(listener: Listener) { this.listener = listener }

    fun setUp() {
        val list = LinearLayout(anchor.context).apply { orientation = LinearLayout.VERTICAL }
        messages.forEach { message ->
            list.addView(TextView(anchor.context).apply {
                text = message
                setPadding(32, 24, 32, 24)
                // The popup does not close itself on a tap; closing rests on the listener's
                // onDismissRequested.
                setOnClickListener { onSelected(message); listener?.onDismissRequested() }
            })
        }
        contentView = list
        width = LinearLayout.LayoutParams.MATCH_PARENT
        height = LinearLayout.LayoutParams.WRAP_CONTENT
        // Lets touches outside the popup reach it, and PopupWindow takes them as a reason to
        // dismiss.
        isOutsideTouchable = true
    }

    fun openPanel() {
        isPanelOpen = true
        showAsDropDown(anchor)
        // Only opening is reported, with state 1; nothing here reports closing.
        listener?.onPanelStateChanged(1)
    }

    fun closePanel() = dismiss()

    /**
     * Clearing the flag here keeps isPanelOpen right whichever path calls dismiss.
     */
    override fun dismiss() {
        isPanelOpen = false
        super.dismiss()
    }
}
