package unnamed

object VersionUtils {
    /** True when the dotted [version] is above [than], part by part ("4.6.10" > "4.6.9"). */
    fun isNewerVersion(version: String, than: String): Boolean {
        val a = version.split(".")
        val b = than.split(".")
        for (i in 0 until maxOf(a.size, b.size)) {
            val d = (a.getOrNull(i)?.toIntOrNull() ?: 0) - (b.getOrNull(i)?.toIntOrNull() ?: 0)
            if (d != 0) return d > 0
        }
        return false
    }
}
