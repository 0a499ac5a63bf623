/*
 * Summarises calibration data. It counts as supported only with at least 7 days, at least 5
 * measurements and a difference within 0.35 either way, so a null difference fails.
 */
package personal.dayline

import kotlin.math.abs

data class DiaryCalibration(
    val days: Int,
    val measurements: Int,
    val average: Double?,
    val difference: Double?,
) {
    val supported: Boolean
        get() = days >= 7 &&
            measurements >= 5 &&
            difference?.let { abs(it) <= 0.35 } == true
}
