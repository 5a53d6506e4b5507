/*
 * Adds or replaces a fragment in a container through the activity's support FragmentManager; each
 * commit runs asynchronously.
 */
package unnamed

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

object FragmentNavigator {
    @JvmStatic
    fun addFragment(activity: FragmentActivity, fragment: Fragment, containerId: Int) {
        activity.supportFragmentManager.beginTransaction().add(containerId, fragment).commit()
    }

    @JvmStatic
    fun replaceFragment(activity: FragmentActivity, fragment: Fragment, containerId: Int) {
        // Unlike add, replace first removes every fragment already in that container.
        activity.supportFragmentManager.beginTransaction().replace(containerId, fragment).commit()
    }
}
