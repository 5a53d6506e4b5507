package unnamed

import com.google.android.gms.maps.model.LatLng
import java.io.Serializable

class DestinationModel(var name: String? = null, var address: String? = null, var type: Int? = null, var geo: List<Double>? = null) : Serializable {
    /** geo is longitude first, then latitude. */
    val latLng: LatLng? get() = geo?.let { LatLng(it[1], it[0]) }

    /** The first [format] parts of the address (one when unset). */
    fun shortAddress(format: Int?): String? = address?.split(",")?.take(format ?: 1)?.joinToString(",") { it.trim() }

    enum class AddressType(val value: Int) {
        HOME(1), WORK(2);

        companion object {
            fun fromValue(value: Int?) = values().firstOrNull { it.value == value }
        }
    }
}
