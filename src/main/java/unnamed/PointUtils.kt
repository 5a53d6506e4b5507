package unnamed

object PointUtils {
    /** Puts [point] in the place of the stop with its order. */
    fun updatePoint(points: MutableList<DoPoint>, point: DoPoint) {
        points[points.indexOfFirst { it.order == point.order }] = point
    }

    /** True when at most one stop is still to be dropped off. */
    fun isLastPoint(points: List<DoPoint>) = points.count { it.status != "droppedOff" } <= 1
}
