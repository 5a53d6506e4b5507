/*
 * Robolectric tests cover the launch screen and the view model factory. With the stub server
 * running and a stored login, the launcher registers over the socket and hands off to Home. A
 * refused register, or no login at all, leaves it showing the no-account message. A launcher that
 * is not the task root finishes during creation, and the factory rejects a class it does not know.
 * Tests that start the server disconnect the socket in finally, so no connection outlives the
 * server.
 */
package unnamed

import android.content.Intent
import android.widget.TextView
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.ui.home.HomeActivity
import com.ralvalix.pegasus.ui.launch.LauncherActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.AppTestSupport.waitFor

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    /**
     * A ViewModel the factory was never given, used to provoke its IllegalArgumentException.
     */
    class Unknown : androidx.lifecycle.ViewModel()

    private val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    @Test
    fun storedLoginRegistersAndOpensHome() {
        val server = AppTestSupport.start()
        try {
            val launcher = Robolectric.buildActivity(LauncherActivity::class.java, launcherIntent).setup().get()
            // Registering goes over the socket and answers asynchronously, so the test waits for
            // the launcher to finish instead of checking at once.
            assertTrue(waitFor { launcher.isFinishing })
            assertEquals(HomeActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
            assertTrue(server.received.any { it.first == "register" })
        } finally {
            AppTestSupport.app.component.remoteDataSource().disconnectSocket()
            server.stop()
        }
    }

    @Test
    fun refusedRegisterStaysOnTheLauncherSayingNoAccountIsSignedIn() {
        val server = AppTestSupport.start()
        try {
            // Saving the stored user with a different imei is what makes the register fail here,
            // so the launcher stays open and the login is dropped.
            AppTestSupport.local.saveUserInfo(AppTestSupport.local.getUserInfo()!!.apply { imei = "another-device" })
            val launcher = Robolectric.buildActivity(LauncherActivity::class.java, launcherIntent).setup().get()
            assertTrue(waitFor { launcher.findViewById<TextView>(R.id.tvMessage).text.toString() == launcher.getString(R.string.no_account) })
            assertFalse(launcher.isFinishing || AppTestSupport.local.isLoggedIn())
        } finally {
            AppTestSupport.app.component.remoteDataSource().disconnectSocket()
            server.stop()
        }
    }

    @Test
    fun withoutLoginSaysNoAccountIsSignedIn() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, launcherIntent).setup().get()
        assertEquals(launcher.getString(R.string.no_account), launcher.findViewById<TextView>(R.id.tvMessage).text.toString())
    }

    @Test
    fun secondLauncherOverAnExistingTaskFinishesAtOnce() {
        val controller = Robolectric.buildActivity(LauncherActivity::class.java, launcherIntent)
        // Marking the activity as not the task root before create() lets onCreate see an existing
        // task and finish at once.
        shadowOf(controller.get()).setIsTaskRoot(false)
        assertTrue(controller.create().get().isFinishing)
    }

    @Test
    fun factoryBuildsEachRegisteredViewModel() {
        val factory = AppTestSupport.app.component.viewModelFactory()
        assertTrue(factory.create(LauncherViewModel::class.java) is LauncherViewModel)
        assertTrue(factory.create(BookPresenter::class.java) is BookPresenter)
        assertTrue(runCatching { factory.create(Unknown::class.java) }.exceptionOrNull() is IllegalArgumentException)
    }
}
