package com.ralvalix.pegasus.ui.location

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import unnamed.DestinationModel

/** Location picker (issue 7 writes it; only what FoodActivity calls): returns the chosen "destination". */
class LocationActivity : AppCompatActivity() {
    enum class Direction { FROM, TO }

    companion object {
        fun createIntent(
            context: Context, direction: Direction, pickup: DestinationModel?, destination: DestinationModel?,
            showCurrentLocation: Boolean, showSavedPlaces: Boolean, isDelivery: Boolean
        ): Intent = Intent(context, LocationActivity::class.java).putExtra("direction", direction).putExtra("destination", destination)
            .putExtra("showCurrentLocation", showCurrentLocation).putExtra("showSavedPlaces", showSavedPlaces).putExtra("isDelivery", isDelivery)
    }
}
