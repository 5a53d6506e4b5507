package com.ralvalix.pegasus.ui.location

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.AppActivity2
import unnamed.DestinationModel
import unnamed.FragmentNavigator
import unnamed.Location2ViewModel
import unnamed.LocationFragment
import unnamed.SearchCase

/** The location picker Intercity and Food open; it returns "pickup" and "destination". */
class LocationActivity : AppActivity2<Location2ViewModel>() {
    enum class LocationType { FROM, TO }
    enum class Direction { FROM, TO }

    override fun getViewModelClass() = Location2ViewModel::class.java

    override fun getLayoutResId() = R.layout.location2_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (supportFragmentManager.findFragmentById(R.id.contentFrame) == null) {
            FragmentNavigator.addFragment(this, LocationFragment(), R.id.contentFrame)
        }
    }

    companion object {
        fun createIntent(context: Context, locationType: LocationType, pickup: DestinationModel?, destination: DestinationModel?,
                         stops: List<DestinationModel>?, backFromIntercity: Boolean, hasPreviousGwPickup: Boolean, bookForRequire: Boolean): Intent =
            Intent(context, LocationActivity::class.java).putExtra("searchCase",
                SearchCase(locationType == LocationType.TO, pickup, destination, if (backFromIntercity) "intercity" else null))

        fun createIntent(context: Context, direction: Direction, pickup: DestinationModel?, destination: DestinationModel?,
                         showCurrentLocation: Boolean, showSavedPlaces: Boolean, isDelivery: Boolean): Intent =
            Intent(context, LocationActivity::class.java).putExtra("searchCase",
                SearchCase(direction == Direction.TO, pickup, destination, if (isDelivery) "delivery" else null))
    }
}
