package unnamed

import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.ralvalix.pegasus.App
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StubServer

/** Starts the stand-in server with the data file and points the app at it, signed in as the file's user when [signedIn]. */
object AppTestSupport {
    val app: App get() = RuntimeEnvironment.getApplication() as App
    val local: LocalDataSource get() = LocalDataSource(app, Gson())

    fun start(signedIn: Boolean = true): StubServer {
        val server = StubServer.start(File("stubs/server/passenger.json"))
        app.getSharedPreferences("app", 0).edit().putString("server_url", server.url).putString("socket_url", server.socketUrl)
            .putString("report_url", server.url).putString("menu_url", server.url).commit()
        if (signedIn) signIn()
        return server
    }

    /** Stores the data file's login the way a device that is already signed in holds it. */
    fun signIn() {
        val user = JsonParser.parseString(File("stubs/server/passenger.json").readText()).asJsonObject["user"]
        local.saveUserInfo(Gson().fromJson(user, UserInfo::class.java))
        local.saveToken(Gson().toJson(TokenResponse(user.asJsonObject["token"].asString)))
    }

    /** Runs the main looper until [done] holds, for at most [seconds]. */
    fun waitFor(seconds: Int = 10, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }
}
