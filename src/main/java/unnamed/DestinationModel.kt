package unnamed

import com.google.android.gms.maps.model.LatLng

class DestinationModel {
    var address: String? = null
    var geo: List<Double>? = null
    val latLng: LatLng? get() = geo?.let { LatLng(it[1], it[0]) }
}
