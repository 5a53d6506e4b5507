package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager

class LocationProvider private constructor(private val context: Context) {
    /** The newest last known location of the enabled providers; null without one or without permission. */
    @SuppressLint("MissingPermission")
    fun getLastLocation(callback: (Location?) -> Unit) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        callback(runCatching { manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time } }.getOrNull())
    }

    companion object {
        fun getInstance(context: Context) = LocationProvider(context.applicationContext)
    }
}
