/*
 * Checks that PreferredModelComparator wrapping TripTimeComparator sorts a missing compare time
 * first, then ascending times, with a plain entry ahead of a preferred one at equal times.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Date

class TripTimeComparatorTest {
    private fun time(at: Long?, preferred: Boolean = false) =
        TripTime(hour = 1, preferredModel = if (preferred) RouteSettings.PreferredTime() else null).also { it.timeToCompare = at?.let(::Date) }

    @Test
    fun ascendingNullFirstAndPlainBeforePreferredOnTies() {
        val late = time(200)
        val tiePreferred = time(100, preferred = true)
        val tiePlain = time(100)
        val none = time(null)
        // The preferred tie comes first in this input, so the stability of sortedWith alone cannot
        // explain the plain one ending ahead.
        val sorted = listOf(late, tiePreferred, tiePlain, none).sortedWith(PreferredModelComparator(TripTimeComparator()))
        assertEquals(listOf(none, tiePlain, tiePreferred, late), sorted)
    }
}
