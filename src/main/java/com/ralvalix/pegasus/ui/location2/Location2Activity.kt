/*
 * Opens a location search screen. All inputs are packed into a single SearchCase extra, which also
 * sets switchSearch to false, and a LocationFragment from the injected lazy provider is placed
 * into contentFrame.
 */
package com.ralvalix.pegasus.ui.location2

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.ralvalix.pegasus.AppActivity2
import com.qupworld.applecabs.R
import dagger.Lazy
import javax.inject.Inject
import unnamed.DestinationModel
import unnamed.FragmentNavigator
import unnamed.Location2ViewModel
import unnamed.LocationFragment
import unnamed.SearchCase

class Location2Activity : AppActivity2<Location2ViewModel>() {
    override fun getViewModelClass(): Class<Location2ViewModel> = Location2ViewModel::class.java
    override fun getLayoutResId(): Int
        = R.layout.location2_act

    @JvmField
    @Inject
    var locationFragmentProvider: Lazy<LocationFragment>? = null

    companion object {
        /**
         * Any of the places and backFrom may be null; they are stored as given inside the
         * SearchCase.
         */
        fun createIntent(
            context: Context,
            pickup: DestinationModel?,
            destination: DestinationModel?,
            previousStop: DestinationModel?,
            backFrom: String?
        ): Intent =
                Intent(context, Location2Activity::class.java)
                        .putExtra(
                                "searchCase",
                                SearchCase(
                                        switchSearch = false,
                                        pickupAddress = pickup,
                                        destinationAddress = destination,
                                        backFrom = backFrom,
                                        previousStop = previousStop
                                )
                        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is added only when contentFrame is empty, so after recreation the restored
        // fragment stays and no second one is stacked.
        if (supportFragmentManager.findFragmentById(R.id.contentFrame) == null) {
            // The provider must be injected before this runs; a null one throws.
            FragmentNavigator.addFragment(this, locationFragmentProvider!!.get(), R.id.contentFrame)
        }
    }
}
