/*
 * Entry screen of the app. It drops a duplicate launch from the home screen, prepares the
 * activity, starts the view model, records an analytics event for the session and adds the
 * LaunchFragment.
 */
package com.ralvalix.pegasus.ui.launch

import android.content.Intent
import android.os.Bundle
import com.ralvalix.pegasus.AppActivity2
import com.qupworld.applecabs.R
import dagger.Lazy
import javax.inject.Inject
import unnamed.AnalyticsTracker
import unnamed.FragmentNavigator
import unnamed.LaunchFragment
import unnamed.LauncherViewModel
import unnamed.ViewUtils

class LauncherActivity : AppActivity2<LauncherViewModel>() {

    override fun getViewModelClass(): Class<LauncherViewModel> = LauncherViewModel::class.java

    override fun getLayoutResId(): Int = R.layout.launch_act

    @JvmField
    @Inject
    var launchFragmentProvider: Lazy<LaunchFragment>? = null

    /**
     * Dagger's Lazy returns the same instance on every get, so this reaches the fragment added in
     * onCreate. A null provider makes it do nothing.
     */
    override fun onStartLaunch() {
        launchFragmentProvider?.get()?.startLaunch()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Launched again from the home screen while the app task already exists: drop this duplicate
        if (!isTaskRoot
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && intent.action != null
                && intent.action.equals(Intent.ACTION_MAIN)
        ) {
            finish()
            // Returning here skips setup, viewModel.start and tracking for the finished instance.
            return
        }

        ViewUtils.setupActivity(this)

        viewModel!!.start()

        AnalyticsTracker.track(this, getSession())

        // The fragment is only added when contentFrame is empty, so recreation keeps the restored
        // one.
        if (supportFragmentManager.findFragmentById(R.id.contentFrame) == null) {
            FragmentNavigator.addFragment(this, launchFragmentProvider!!.get(), R.id.contentFrame)
        }
    }
}
