/*
 * Draws chat rows from the ChatMessage at each position; the row's root must be a LinearLayout for
 * the alignment cast. The content string decides the row kind. A name ending in an image extension
 * loads through Glide. One ending in an audio or video extension shows a voice label and plays on
 * tap. Anything else is text. Own rows show a status whose tap calls back into MessagesFragment to
 * resend.
 */
package unnamed

import android.app.Activity
import android.media.MediaPlayer
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.qupworld.applecabs.R

/**
 * Chat lines: own ones on the right with their status (a failed one is resent on tap), the
 * driver's on the left. Uploaded images are shown; a voice message plays on tap.
 */
class MessagesAdapter(
    private val activity: Activity,
    private val fragment: MessagesFragment,
    private val viewModel: MessagesViewModel,
    private val onClick: (ChatMessage) -> Unit
) : ArrayAdapter<ChatMessage>(activity, R.layout.message_item) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: activity.layoutInflater.inflate(R.layout.message_item, parent, false)
        val item = getItem(position)!!
        val content = item.content.orEmpty()
        // Content containing "http" anywhere is used as is; otherwise it counts as a name under
        // the view model's image base, e.g. "a.jpg" becomes imagesUrl + "a.jpg".
        val url = if (content.contains("http")) content else viewModel.imagesUrl + content
        val text = view.findViewById<TextView>(R.id.tvMessage)
        val image = view.findViewById<ImageView>(R.id.imvImage)
        val status = view.findViewById<TextView>(R.id.tvStatus)
        (view as LinearLayout).gravity = if (item.isSender) Gravity.END else Gravity.START
        // Matches only when the whole content ends with the extension, case-insensitively:
        // "photo.PNG" is an image, but "photo.png?x=1" is text.
        val isImage = Regex("(?i).*\\.(jpe?g|png|gif|webp)$").matches(content)
        val isVoice = Regex("(?i).*\\.(mp4|m4a|aac|3gp)$").matches(content)
        image.visibility = if (isImage) View.VISIBLE else View.GONE
        text.visibility = if (isImage) View.GONE else View.VISIBLE
        text.text = if (isVoice) activity.getString(R.string.voice_message) else content
        if (isImage) Glide.with(activity).load(url).into(image)
        view.setOnClickListener {
            // Each tap builds a new MediaPlayer that starts playing once prepareAsync has finished
            // preparing.
            if (isVoice) MediaPlayer().apply { setDataSource(url); setOnPreparedListener { start() }; prepareAsync() }
            else onClick(item)
        }
        status.visibility = if (item.isSender) View.VISIBLE else View.GONE
        // Status 2 reads as sending, -1 as resend, and any other value as sent.
        status.setText(when (item.status) { 2 -> R.string.chat_sending; -1 -> R.string.chat_resend; else -> R.string.chat_sent })
        // Only a failed line reacts: it is set to sending and redrawn before the fragment resends
        // it.
        status.setOnClickListener { if (item.status == -1) { item.status = 2; notifyDataSetChanged(); fragment.resendMessage(item) } }
        return view
    }
}
