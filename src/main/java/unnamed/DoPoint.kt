/*
 * Holds a nullable order number and status string.
 */
package unnamed

class DoPoint {
    var order: Int? = null
    var status: String? = null
}
