/*
 * Orders trip times by timeToCompare, and compareValues places null keys first.
 */
package unnamed

class TripTimeComparator : Comparator<TripTime> {
    override fun compare(
        o1: TripTime,
        o2: TripTime,
    ) = compareValues(o1.timeToCompare, o2.timeToCompare)
}
