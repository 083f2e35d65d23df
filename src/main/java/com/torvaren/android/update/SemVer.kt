package com.torvaren.android.update

/**
 * Minimal semantic-version comparison.
 *
 * A pre-release sorts below its release.
 */
object SemVer {

    /** Negative when [left] is older, zero when equal, positive when newer. */
    fun compare(left: String, right: String): Int {
        val pa = parse(left)
        val pb = parse(right)
        for (i in 0 until 3) {
            val diff = pa.numbers[i].compareTo(pb.numbers[i])
            if (diff != 0) return diff
        }
        return when {
            // Also true when both are null.
            pa.preRelease == pb.preRelease -> 0
            // no pre-release outranks one
            pa.preRelease == null -> 1
            pb.preRelease == null -> -1
            else -> pa.preRelease.compareTo(pb.preRelease)
        }
    }

    fun isOlder(left: String, right: String): Boolean = compare(left, right) < 0

    private data class Parsed(val numbers: List<Int>, val preRelease: String?)

    private fun parse(raw: String): Parsed {
        /**
         * "v1.2.3-beta" gives core "1.2.3" and pre-release "beta".
         */
        val trimmed = raw.trim().removePrefix("v")
        val core = trimmed.substringBefore('-')
        val pre = trimmed.substringAfter('-', missingDelimiterValue = "").ifEmpty { null }
        /**
         * A part that is not a number counts as 0, so "1.x" reads as "1.0.0".
         */
        val numbers = core.split('.').map { it.toIntOrNull() ?: 0 }
        // Normalise to exactly three components: "1.2" is "1.2.0".
        val padded = (0 until 3).map { i -> numbers.getOrElse(i) { 0 } }
        return Parsed(padded, pre)
    }
}
