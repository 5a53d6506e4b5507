/*
 * Orders trip times by the wrapped comparator. On ties, times without a preferred model come
 * before those with one, because false sorts before true.
 */
package unnamed

class PreferredModelComparator(
    private val comparator: Comparator<TripTime>,
) : Comparator<TripTime> {
    override fun compare(
        o1: TripTime,
        o2: TripTime,
    ): Int {
        val c = comparator.compare(o1, o2)
        if (c == 0) {
            return compareValues(
                o1.preferredModel != null,
                o2.preferredModel != null,
            )
        }
        return c
    }
}
