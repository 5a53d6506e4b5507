/*
 * Shows a text hint in a PopupWindow placed above or below an anchor, configured through Builder.
 * Text, layout and background color are read once, when build() makes the popup. Anchor, position
 * and offset are read again on each show(), so later builder changes affect only those three.
 */
package unnamed

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.qupworld.applecabs.R

/** A hint in a popup above or below its anchor. */
class Tooltip private constructor(private val builder: Builder) {
    /**
     * The inflated layout must contain a TextView with id tvTooltip, or findViewById returns null
     * and this throws.
     */
    private val popup: PopupWindow = PopupWindow(LayoutInflater.from(builder.context).inflate(builder.layout, null).apply {
        findViewById<TextView>(R.id.tvTooltip).text = builder.text
        setBackgroundColor(builder.backgroundColor)
        // The click lambda refers to popup, which is assigned by the time a tap can happen.
        if (builder.dismissOnTouch) setOnClickListener { popup.dismiss() }
    }, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    fun isShowing() = popup.isShowing

    fun show() {
        // Without an anchor, show() does nothing.
        val anchor = builder.anchor ?: return
        // The content is measured with no limits, so measuredHeight is its full wanted height
        // before it is shown.
        val content = popup.contentView.apply { measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED) }
        // showAsDropDown puts the popup under the anchor, so for TOP it moves up by both heights:
        // an anchor 100 px tall with content 40 px gives y = -140, putting the popup's bottom on
        // the anchor's top.
        val y = if (builder.position == Gravity.TOP) -(anchor.height + content.measuredHeight) else 0
        // The Float offset is cut to an Int, so 2.7f moves by 2 px.
        popup.showAsDropDown(anchor, 0, y + builder.offset.toInt())
    }

    fun dismiss() = popup.dismiss()

    class Builder(val context: Context) {
        var anchor: View? = null
        var text = ""
        var layout = R.layout.tooltip
        var position = Gravity.TOP
        // 0 is fully transparent as an ARGB color.
        var backgroundColor = 0
        var dismissOnTouch = true
        var offset = 0f

        fun anchor(view: View) { anchor = view }
        fun text(text: String) { this.text = text }
        fun layout(layout: Int) { this.layout = layout }
        fun position(gravity: Int) { position = gravity }
        fun backgroundColor(color: Int) { backgroundColor = color }
        fun dismissOnTouch(dismiss: Boolean) { dismissOnTouch = dismiss }
        fun offset(offset: Float) { this.offset = offset }
        fun showArrow(show: Boolean) {}
        fun build() = Tooltip(this)
    }
}
