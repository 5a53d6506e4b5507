/*
 * Runs a three-step intercity booking flow (details, schedule, payment) whose state lives in
 * IntercityViewModel. The activity does not switch screens itself: it observes stepLiveData and
 * adds the matching fragment, and it observes pendingEvent to open LocationActivity for the
 * pickup. The picked location comes back through onActivityResult into applyIntentLocations. Back
 * and the toolbar home button both go through onBackPressed, which acts on the current step.
 */
package com.ralvalix.pegasus.ui.intercity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.lifecycle.Observer
import com.ralvalix.pegasus.AppActivity2
import com.ralvalix.pegasus.ui.location.LocationActivity
import com.qupworld.applecabs.R
import unnamed.FragmentNavigator
import unnamed.IntercityDetailsFragment
import unnamed.IntercityPaymentFragment
import unnamed.IntercityScheduleFragment
import unnamed.IntercityViewModel
import unnamed.ViewHelper
import unnamed.ViewUtils

class IntercityActivity : AppActivity2<IntercityViewModel>() {
    override fun getViewModelClass(): Class<IntercityViewModel> = IntercityViewModel::class.java
    override fun getLayoutResId(): Int
        = R.layout.intercity_act

    companion object {
        /**
         * Ties the pickup picker's result to this screen; onActivityResult applies a result only
         * when it carries this code and RESULT_OK.
         */
        private const val LOCATION_ACTIVITY_REQUEST = 105

        /**
         * Null promo, route or route number values are still put as extras, under the same keys as
         * non-null ones.
         */
        fun createIntent(
            context: Context,
            pickupGeo: String,
            promo: String?,
            route: String?,
            routeNumber: String?
        ): Intent = Intent(context, IntercityActivity::class.java)
                .putExtra("pickupGeo", pickupGeo)
                .putExtra("PromoFromFCMIntercity", promo)
                .putExtra("RouteFromFCMIntercity", route)
                .putExtra("RouteNumberFromFCMIntercity", routeNumber)

        /**
         * Step 0 shows the details screen, 1 the schedule and 2 the
         * payment. A null or other value leaves the current fragment in place.
         */
        private fun handleStepChange(activity: IntercityActivity, step: Int?) {
            when (step) {
                0 -> activity.showDetailsStep()
                1 -> activity.showScheduleStep()
                2 -> activity.showPaymentStep()
            }
        }

        /**
         * Only a value of true opens the picker; false or null does nothing. The picker gets the
         * view model's current pickup and destination, with no stops.
         */
        private fun launchPickupLocation(activity: IntercityActivity, pendingEvent: Boolean?) {
            if (pendingEvent == true) {
                activity.startActivityForResult(
                    LocationActivity.createIntent(
                        context = activity,
                        locationType = LocationActivity.LocationType.FROM,
                        pickup = activity.viewModel!!.pickupPlace,
                        destination = activity.viewModel!!.destinationPlace,
                        stops = null,
                        backFromIntercity = true,
                        hasPreviousGwPickup = true,
                        bookForRequire = true
                    ),
                    LOCATION_ACTIVITY_REQUEST
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated screen has its steps' fragments back, so the step it is on is not added again,
        // and a pickup picker it opened answers it, so none is opened again.
        var restored = savedInstanceState != null && viewModel!!.stepLiveData.value != null
        var pickerOpened = savedInstanceState != null && viewModel!!.pendingEvent.value == true
        // LiveData hands its current value to a new observer, so each flag swallows only that
        // first delivery. For example, a screen recreated at step 1 skips the first 1, and a later
        // change to 2 adds the payment fragment.
        viewModel!!.stepLiveData.observe(this, Observer { if (restored) restored = false else handleStepChange(this, it) })
        viewModel!!.pendingEvent.observe(this, Observer { if (pickerOpened) pickerOpened = false else launchPickupLocation(this, it) })
        // A first creation adds the details screen directly, without waiting for a step value.
        if (savedInstanceState == null) showDetailsStep()
    }

    override fun onBackPressed() {
        when (viewModel!!.stepLiveData.value) {
            // resetState is only called inside the callback passed to ViewUtils.confirmGoBack, not
            // at once.
            2 -> {
                ViewUtils.confirmGoBack(this, R.string.confirm_go_back, R.string.cancel, R.string.go_back) {
                    viewModel!!.resetState()
                }
            }
            1 -> {
                if (viewModel!!.requestPending) {
                    // Restores the vehicle type from pendingVehicleType before stepping back, so step
                    // 2 shows the earlier choice.
                    viewModel!!.vehicleTypeLiveData.value = viewModel!!.pendingVehicleType
                    viewModel!!.stepLiveData.value = 2
                } else {
                    viewModel!!.resetState()
                }
            }
            else -> super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both checks are needed: a cancelled picker or another request code leaves the view
        // model's locations unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == LOCATION_ACTIVITY_REQUEST) {
            viewModel!!.applyIntentLocations(data)
        }
    }

    fun showPaymentStep() {
        // Clearing requestPending means a later back press on step 1 calls resetState instead of
        // returning to step 2, unless something sets it true again.
        viewModel!!.requestPending = false
        // Only the payment step sets this elevation; the other steps leave it as it is.
        ViewHelper.setElevation(actionbarWrapper(), 16f)
        // Each step adds a new fragment instance into contentFrame.
        FragmentNavigator.addFragment(
            this,
            IntercityPaymentFragment(),
            R.id.contentFrame
        )
    }

    fun showScheduleStep() {
        FragmentNavigator.addFragment(
            this,
            IntercityScheduleFragment(),
            R.id.contentFrame
        )
    }

    fun showDetailsStep() {
        FragmentNavigator.addFragment(
            this,
            IntercityDetailsFragment(),
            R.id.contentFrame
        )
    }

    /**
     * Routing the home button through onBackPressed gives it the same per-step rules as the system
     * back key.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }
}
