package unnamed

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson
import com.ralvalix.pegasus.App
import com.ralvalix.pegasus.ui.home.HomeActivity
import com.ralvalix.pegasus.ui.launch.LauncherActivity
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StubServer

/**
 * The stand-in server with the repo's data file, and the app signed in as its user, the way a
 * device holds a login. The app sends no token yet, so the user is served without one.
 */
object AccountTestSupport {
    fun start(): StubServer {
        val mapper = ObjectMapper()
        @Suppress("UNCHECKED_CAST")
        val data = mapper.readValue(File("stubs/server/passenger.json"), Map::class.java) as MutableMap<String, Any?>
        @Suppress("UNCHECKED_CAST")
        (data["user"] as MutableMap<String, Any?>).remove("token")
        val file = File.createTempFile("passenger", ".json").apply { deleteOnExit(); writeBytes(mapper.writeValueAsBytes(data)) }
        val server = StubServer.start(file)
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("server_url", server.url)
            .putString("socket_url", server.socketUrl).putString("user_info", Gson().toJson(data["user"])).commit()
        return server
    }

    /** Starts the launcher and follows it to Home (the socket is then registered); returns Home's intent. */
    fun launchToHome(): Intent {
        Robolectric.buildActivity(LauncherActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        var next: Intent? = null
        waitFor { next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; next?.component?.className == HomeActivity::class.java.name }
        return next!!
    }

    /** Runs the main looper until [done] holds (10 s at most). */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
