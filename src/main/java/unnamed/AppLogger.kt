package unnamed

import android.util.Log
import org.json.JSONObject

object AppLogger {
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun logJson(tag: String, action: String, json: JSONObject) {
        Log.d(tag, "$action $json")
    }
}
