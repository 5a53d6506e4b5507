/*
 * An empty open class, usable only as a common supertype.
 */
package unnamed

open class BaseResponse
