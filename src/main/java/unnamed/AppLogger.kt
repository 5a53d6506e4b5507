/*
 * Thin wrappers over Log.d. The action and any JSON are joined before the message, separated by a
 * space.
 */
package unnamed

import android.util.Log
import org.json.JSONObject

object AppLogger {
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun log(tag: String, action: String, message: String) {
        Log.d(tag, "$action $message")
    }

    fun logJson(tag: String, action: String, json: JSONObject) {
        Log.d(tag, "$action $json")
    }
}
