package start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.ui.launch.LauncherActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import unnamed.AppTestSupport

/**
 * The start (README): the stand-in server runs as a process on this machine's default addresses,
 * the device holds the data file's login, and the launcher is opened and followed to Home. Each
 * screen's visible texts are printed and its picture saved under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"),
            "server.StubServer", System.getProperty("data", "stubs/server/passenger.json")).inheritIO().start()
        try {
            Thread.sleep(3000)
            AppTestSupport.signIn()
            val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
            show("1-launcher", launcher)
            // A refused login keeps the launcher, which then says that no account is signed in
            if (!AppTestSupport.waitFor(20) { launcher.isFinishing }) return show("2-launcher", launcher)
            val home = Robolectric.buildActivity(Class.forName(shadowOf(launcher).nextStartedActivity.component!!.className)
                .asSubclass(Activity::class.java)).setup().get()
            // Home's account tab comes once the fleet's settings are loaded, its avatar once the image is
            AppTestSupport.waitFor(20) { home.findViewById<ImageView>(R.id.imvAvatarProfile)?.drawable is BitmapDrawable }
            show("2-home", home)
        } finally {
            server.destroy()
        }
    }

    private fun show(name: String, activity: Activity) {
        val root = activity.window.decorView
        println("== $name: ${activity.javaClass.simpleName}")
        texts(root).forEach { println("   $it") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   picture: $file")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
