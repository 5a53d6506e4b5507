package unnamed

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.qupworld.applecabs.R
import javax.inject.Inject
import javax.inject.Singleton

/** Shows the app's notifications (one per booking, tag [TAG]) and tells the screens of booking changes. */
@Singleton
class AppNotifier @Inject constructor(private val context: Context, val bus: EventBus) {
    private val manager = context.getSystemService(NotificationManager::class.java)

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH))
        }
    }

    /** Shows [text] under [key]; a tap opens [intent], or the app. */
    fun show(key: String?, text: String, intent: Intent? = null) {
        val open = intent ?: context.packageManager.getLaunchIntentForPackage(context.packageName)
        val builder = NotificationCompat.Builder(context, CHANNEL).setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(context.getString(R.string.app_name)).setContentText(text).setAutoCancel(true)
        if (open != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, key.hashCode(), open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        }
        manager.notify(TAG, key.hashCode(), builder.build())
    }

    fun showBookingMessage(book: Book, message: String) = showStatusChanged(book, message, false)

    /** Shows [message] for the booking unless [silent], and posts the booking's BookStatusEvent. */
    fun showStatusChanged(book: Book, message: String, silent: Boolean) {
        if (!silent) show(book.bookId, message)
        bus.post(BookStatusEvent(book))
    }

    companion object {
        const val TAG = "direct_tag"
        private const val CHANNEL = "bookings"
    }
}
