package unnamed

import android.content.Context

object AnalyticsTracker {
    /** Records that the app was opened in this session. */
    fun track(context: Context, session: String) = AppLogger.log("Analytics", "open ${context.packageName} session=$session")
}
