/*
 * Copies a collection into an array by following its iterator rather than its reported size, so
 * the result holds exactly the elements produced. toTypedArray reuses the caller's array when it
 * is large enough, and otherwise makes a new one of the same component type; toObjectArray builds
 * an Object array. Both grow by half when extra elements arrive, and trim or null-mark the array
 * when fewer arrive.
 */
package unnamed

import java.util.Arrays

internal fun toTypedArray(collection: Collection<*>, emptyArray: Array<Any?>?): Array<Any?> {
    // A null target is rejected before the collection is touched.
    if (emptyArray == null) throw NullPointerException()
    var result: Array<Any?> = emptyArray
    val size = collection.size
    if (size == 0) {
        // Empty: the caller's array comes back with slot 0 nulled as an end marker.
        if (result.isNotEmpty()) {
            result[0] = null
        }
    } else {
        val iterator = collection.iterator()
        if (!iterator.hasNext()) {
            if (result.isNotEmpty()) {
                result[0] = null
            }
        } else {
            if (size <= result.size) {
                result = emptyArray
            } else {
                // A String[] target yields a String[] sized to the reported count.
                result = java.lang.reflect.Array.newInstance(
                    result.javaClass.componentType,
                    size
                ) as Array<Any?>
            }
            var j = 0
            while (true) {
                result[j] = iterator.next()
                if (++j >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // the collection yielded more elements than it reported: grow by half
                    var newSize = j * 3 + 1 ushr 1
                    // ushr binds looser than arithmetic, so j = 4 gives 13 ushr 1 = 6; when j * 3
                    // overflows, newSize is not above j and is clamped instead.
                    if (newSize <= j) {
                        if (j >= 2147483645) throw OutOfMemoryError()
                        newSize = 2147483645
                    }
                    result = Arrays.copyOf(result, newSize)
                } else {
                    if (!iterator.hasNext()) {
                        // The caller's array gets a null after the last element; an allocated one
                        // is trimmed to j.
                        return if (result === emptyArray) {
                            result[j] = null
                            result
                        } else {
                            Arrays.copyOf(result, j)
                        }
                    }
                }
            }
        }
    }
    return result
}



internal fun toObjectArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size == 0) {
        return EMPTY_ARRAY
    } else {
        val iterator = collection.iterator()
        if (!iterator.hasNext()) {
            return EMPTY_ARRAY
        } else {
            var i = 0
            // Sized to the reported count; a shorter iteration is trimmed at the end.
            var result = arrayOfNulls<Any>(size)
            while (true) {
                result[i] = iterator.next()
                if (++i >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // the collection yielded more elements than it reported: grow by half
                    var newSize = ((i * 3) + 1) ushr 1
                    if (newSize <= i) {
                        if (i >= 2147483645) throw OutOfMemoryError()
                        newSize = 2147483645
                    }
                    result = Arrays.copyOf(result, newSize)
                } else {
                    if (!iterator.hasNext()) {
                        return Arrays.copyOf(result, i)
                    }
                }
            }
        }
    }
}

/**
 * Shared by every empty result, so callers get the same zero-length instance.
 */
private val EMPTY_ARRAY: Array<Any?> = arrayOfNulls<Any>(0)
