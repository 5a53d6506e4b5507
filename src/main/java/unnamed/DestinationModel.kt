package unnamed

import java.io.Serializable

/** A place: its address, city, zip code and geo (longitude, latitude). */
class DestinationModel(var address: String? = null, var city: String? = null, var zipCode: String? = null, var geo: DoubleArray? = null) : Serializable
