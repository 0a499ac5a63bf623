/*
 * Tests the energy rules against fixed diaries: the maintenance estimate from a profile, the
 * calibration of eaten calories against weight change over the past week, the activity level
 * suggested by steps and workouts, and the rounded calorie options. The helpers build Entry values
 * dated a number of days before a fixed today, so every window in the rules falls on known days.
 */
package personal.dayline

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import personal.dayline.EnergyActivity.*

class EnergyRulesTest {
    // A fixed day keeps the "days before today" windows independent of the clock.
    private val today = LocalDate.of(2025, 3, 10)
    private fun ago(n: Long) = today.minusDays(n)
    // One item per value; putOpt leaves the key out for null, so a null makes an item without
    // energy_portion.
    private fun food(n: Long, vararg energy: Double?) = Entry("f$n", ago(n), "food", JSONObject().put("items",
        JSONArray(energy.map { JSONObject().put("name", "x").putOpt("energy_portion", it) })))
    private fun weight(n: Long, kg: Double) = Entry("w$n", ago(n), "weight", JSONObject().put("weight_kg", kg))
    private fun workout(n: Long, minutes: Double) = Entry("t$n", ago(n), "workout", JSONObject().put("duration_min", minutes))

    @Test
    fun energyEstimateUsesTheRowOfTheSexAndActivityLevel() {
        assertEquals(2726.17, estimateEnergy(EnergyProfile(30, 180.0, 80.0, true, Inactive)), 1e-9)
        // 511.83 − 7.01·30 + 9.07·165 + 12.56·60
        assertEquals(2551.68, estimateEnergy(EnergyProfile(30, 165.0, 60.0, false, High)), 1e-9)
    }

    @Test
    fun calibrationReadsTheSevenDaysBeforeTodayWithMedianWindows() {
        // Only days 1 to 7 count: day 2 sums to 2200, day 3 has an item without energy and drops
        // out, giving two days averaging 2100. Six weights fall inside the window.
        val entries = listOf(
            food(0, 5000.0), food(1, 2000.0), food(2, 1500.0, 700.0), food(3, 900.0, null), food(8, 3000.0),
            weight(8, 70.0), weight(7, 80.0), weight(6, 80.4), weight(5, 80.2), weight(4, 99.0),
            weight(2, 79.6), weight(1, 79.8), weight(0, 60.0),
        )
        val calibration = calorieCalibration(entries, today)
        assertEquals(2, calibration.days)
        assertEquals(6, calibration.measurements)
        assertEquals(2100.0, calibration.average!!, 1e-9)
        // End median (79.6 + 79.8) / 2 against start median 80.2; day four is in neither window.
        assertEquals(-0.5, calibration.difference!!, 1e-9)
        // A single weight in the end window gives no difference, and no food gives no average.
        val oneAtTheEnd = calorieCalibration(listOf(weight(7, 80.0), weight(6, 80.4), weight(1, 79.0)), today)
        assertNull(oneAtTheEnd.difference)
        assertNull(oneAtTheEnd.average)
    }

    @Test
    fun calibrationIsSupportedOnlyWithAFullWeekAndASteadyWeight() {
        // The arguments are days, measurements, average and difference: 7 days, 5 measurements and
        // a change within ±0.35 are needed.
        assertTrue(DiaryCalibration(7, 5, 2000.0, 0.35).supported)
        assertTrue(DiaryCalibration(7, 5, 2000.0, -0.35).supported)
        assertFalse(DiaryCalibration(6, 5, 2000.0, 0.0).supported)
        assertFalse(DiaryCalibration(7, 4, 2000.0, 0.0).supported)
        assertFalse(DiaryCalibration(7, 5, 2000.0, -0.36).supported)
        assertFalse(DiaryCalibration(7, 5, 2000.0, null).supported)
    }

    @Test
    fun activityEvidenceNeedsFourStepDaysAndLetsTrainingAloneSuggestActive() {
        // The i-th count lands i + 1 days ago, so the first count is yesterday.
        fun steps(vararg counts: Long) = counts.withIndex().associate { (i, c) -> ago(i + 1L) to c }
        fun evidence(steps: Map<LocalDate, Long>, vararg minutes: Pair<Long, Double>) =
            activityEvidence(minutes.map { (n, m) -> workout(n, m) }, steps, today)
        // Today's steps are ignored, leaving three days: no median and no suggestion.
        assertEquals(ActivityEvidence(3, null, 0.0, null), evidence(steps(20_000, 20_000, 20_000) + (today to 20_000L)))
        // Day 8 is outside the week; sorted 1000, 5000, 6000, 7000 gives the upper middle 6000.
        assertEquals(ActivityEvidence(4, 6_000, 0.0, Low), evidence(steps(7_000, 1_000, 6_000, 5_000) + (ago(8) to 1L)))
        // Workouts on days 1 and 7 count (150 minutes); those on day 0 and day 8 do not.
        assertEquals(ActivityEvidence(0, null, 150.0, Active), evidence(emptyMap(), 1L to 100.0, 7L to 50.0, 0L to 50.0, 8L to 50.0))
        // Six days: the upper middle value, not the lower one or their mean.
        val busy = steps(12_000, 11_000, 1_000, 1_000, 13_000, 13_000)
        // Sorted 1000, 1000, 11000, 12000, 13000, 13000 gives 12000; 180 minutes reaches High and
        // 179 falls to Active.
        assertEquals(ActivityEvidence(6, 12_000, 180.0, High), evidence(busy, 2L to 180.0))
        assertEquals(Active, evidence(busy, 2L to 179.0).suggested)
        assertNull(evidence(steps(4_999, 4_999, 4_999, 4_999), 2L to 149.0).suggested)
    }

    @Test
    fun calorieOptionsScaleMaintenanceAndRoundTo25() {
        // The values fit 0.9, 1 and 1.05 times maintenance to the nearest 25: 0.9 × 2300 = 2070
        // becomes 2075, 0.9 × 2010 = 1809 becomes 1800.
        assertEquals(listOf(2075, 2300, 2425), calorieOptions(2300.0))
        assertEquals(listOf(1800, 2000, 2100), calorieOptions(2010.0))
    }
}
