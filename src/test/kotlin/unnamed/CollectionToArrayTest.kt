/*
 * Checks toTypedArray and toObjectArray against the Collection.toArray(T[]) contract. A given
 * array that is big enough is filled and returned, with a null written right after the last
 * element. A given array that is too small is replaced by a new one of the same component type.
 * Empty collections share one result.
 */
package unnamed

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class CollectionToArrayTest {
    @Test
    fun givenArrayReusedWithTrailingNull() {
        // Filled with "x" so both the null at index 2 and the untouched "x" at index 3 are
        // visible.
        val given = arrayOfNulls<Any?>(4).also { it.fill("x") }
        val result = toTypedArray(listOf("a", "b"), given)
        assertSame(given, result)
        assertArrayEquals(arrayOf("a", "b", null, "x"), result)
    }

    @Test
    fun newArrayOfComponentTypeWhenTooSmall() {
        // The runtime type is String[] though the static type is Array<Any?>, so the new array's
        // component type can be checked.
        val given: Array<Any?> = arrayOfNulls<String>(1) as Array<Any?>
        val result = toTypedArray(listOf("a", "b", "c"), given)
        assertNotSame(given, result)
        assertSame(String::class.java, result.javaClass.componentType)
        assertArrayEquals(arrayOf("a", "b", "c"), result)
    }

    @Test
    fun emptyCollections() {
        val given = arrayOf<Any?>("x", "y")
        toTypedArray(emptyList<Any>(), given)
        assertNull(given[0])
        assertSame(toObjectArray(emptyList<Any>()), toObjectArray(emptySet<Any>()))
        assertArrayEquals(arrayOf<Any?>(1, 2), toObjectArray(listOf(1, 2)))
    }

    @Test(expected = NullPointerException::class)
    fun nullArrayThrows() {
        toTypedArray(listOf(1), null)
    }
}
