/*
 * A serializable holder of two optional point counts, xp and available, both null by default.
 */
package unnamed

import java.io.Serializable

data class Points(val xp: Long? = null,
val available: Long? = null): Serializable
