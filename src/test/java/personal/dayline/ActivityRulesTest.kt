/*
 * Tests for the activity rules, which are called directly with fixed dates and JSON entries and
 * need no app: the training mark of a day, the pause mark after the last active day, the six-week
 * calendar grid, recent workout templates, the workout detail line, the local workout category,
 * days with new bests, and marks for thought days. Dates are offsets from one known Monday, so
 * each case can be traced by weekday.
 */
package personal.dayline

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneOffset.UTC
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import personal.dayline.ActivityMark.*

class ActivityRulesTest {
    // 10 March 2025 is a Monday, so day(0) is Monday, day(2) Wednesday and day(3) Thursday in the
    // pause cases.
    private val monday = LocalDate.of(2025, 3, 10)
    private fun day(n: Long) = monday.plusDays(n)
    private var ids = 0
    // Each call takes the next id (e0, e1, …), so two workouts with the same day and JSON are
    // still distinct entries.
    private fun w(n: Long, json: String) = Entry("e${ids++}", day(n), "workout", JSONObject(json))
    // Builds the pause mark at day(n) hour:minute. By default tracking starts 30 days back and
    // only Monday is active, so the pause runs from Tuesday.
    private fun pause(n: Long, hour: Int, minute: Int = 0, from: Long = -30, active: Set<LocalDate> = setOf(day(0))) =
        pauseMark(LocalDateTime.of(day(n), LocalTime.of(hour, minute)), day(from), active)

    @Test
    fun trainingMarkRanksHighFirstThenWorkoutOrSteps() {
        assertEquals(Rest, trainingMark())
        // 19 999 steps stay Rest and 20 000 give Regular, so the step threshold includes 20 000
        // itself.
        assertEquals(Rest, trainingMark(19_999))
        assertEquals(Regular, trainingMark(20_000))
        assertEquals(Regular, trainingMark(null, workout = true))
        // A workout with 50 000 steps ranks High, and the high flag alone ranks High even at zero
        // steps.
        assertEquals(High, trainingMark(50_000, workout = true))
        assertEquals(High, trainingMark(0, high = true))
    }

    @Test
    fun pauseCountsBothEndsAndShiftsWithTheTimeOfDay() {
        // Active on Monday (day 0); Tuesday to Thursday is a three-day pause.
        assertEquals(PauseMark(day(3), Red), pause(3, 12))
        // At Thursday 07:59 the mark still falls on Wednesday, and it is Red.
        assertEquals(PauseMark(day(2), Red), pause(3, 7, 59))
        // On Wednesday the mark is Pencil up to 18:59 and Red from 19:00. At Wednesday 07:59 or
        // Tuesday 23:00 there is no mark at all.
        assertEquals(PauseMark(day(2), Pencil), pause(2, 18, 59))
        assertEquals(PauseMark(day(2), Red), pause(2, 19))
        assertNull(pause(2, 7, 59))
        assertNull(pause(1, 23))
        // A future active day does not end the pause.
        assertEquals(PauseMark(day(2), Pencil), pause(2, 8, active = setOf(day(0), day(5))))
    }

    @Test
    fun pauseStartsNoEarlierThanTracking() {
        // With tracking from day 3 nothing is marked on day 2, and an active day 2 has no pause.
        assertNull(pause(2, 12, from = 3))
        assertNull(pause(2, 12, active = setOf(day(2))))
        // With tracking from day 1, an activity 20 days earlier or none at all gives the same
        // result: the pause counts from tracking, and Wednesday noon is Pencil.
        assertEquals(PauseMark(day(2), Pencil), pause(2, 12, from = 1, active = setOf(day(-20))))
        assertEquals(PauseMark(day(2), Pencil), pause(2, 12, from = 1, active = emptySet()))
    }

    @Test
    fun calendarShowsSixWeeksFromTheMondayOfTheFirstWeek() {
        val september = calendarDays(YearMonth.of(2024, 9))
        // 1 September 2024 is a Sunday, so the 42 cells run from Monday 26 August to Sunday 6
        // October.
        assertEquals(42, september.size)
        assertEquals(LocalDate.of(2024, 8, 26) to LocalDate.of(2024, 10, 6), september.first() to september.last())
        // 1 July 2024 is a Monday, so the grid opens on the 1st itself.
        assertEquals(LocalDate.of(2024, 7, 1), calendarDays(YearMonth.of(2024, 7)).first())
    }

    @Test
    fun recentTemplatesKeepTheLatestPerExerciseAndSkipTodayOnlyOnes() {
        // Noon of day 10 in UTC, as epoch milliseconds for the today squat's used_at.
        val noon = day(10).atTime(12, 0).toInstant(UTC).toEpochMilli()
        val squatToday = w(10, """{"name":"Присед","weight_kg":100,"used_at":$noon}""")
        val entries = listOf(
            w(1, """{"name":"присед ","weight_kg":90}"""), squatToday, w(10, """{"name":"Планка"}"""),
            w(9, """{"exercise":"Жим лёжа"}"""), w(8, """{"name":"ЖИМ ЛЕЖА","sets":5}"""),
            w(7, """{"name":"Бег"}"""), w(6, """{"name":"Тяга"}"""), Entry("f", day(9), "food", JSONObject()),
        )
        // Expected order: the today squat, the day-9 press, then the day-7 run. Left out are the
        // day-1 squat, the today-only plank, the day-8 press, the day-6 pull and the food entry.
        assertEquals(listOf(squatToday, entries[3], entries[5]), recentWorkoutTemplates(entries, day(10), UTC))
    }

    @Test
    fun workoutDetailsListWhatIsPresentInOrder() {
        fun details(json: String) = workoutDetails(JSONObject(json))
        // 120 minutes print as 2 ч while 90 stay minutes. Sets and reps join as 3×12, and 5.5 km
        // prints with a comma.
        assertEquals("3×12 · 60 кг · 2 ч · 5,5 км", details("""{"sets":3,"reps":12,"weight_kg":60,"duration_min":120,"distance_km":5.5}"""))
        assertEquals("3 подх. · 90 мин", details("""{"sets":3,"duration_min":90}"""))
        // Reps alone get their own suffix, and note does not appear.
        assertEquals("12 повт.", details("""{"reps":12,"note":"x"}"""))
    }

    @Test
    fun localCategoryTakesTheFirstMatchThenFallsBackToNumbers() {
        // Returns the exercise and category that workoutWithLocalCategory writes.
        fun of(json: String) = workoutWithLocalCategory(JSONObject(json)).let { it.getString("exercise") to it.getString("category") }
        assertEquals("велопрогулка" to "cycling", of("""{"name":"Велопрогулка"}"""))
        // The stored exercise and category are ignored: both come from the name.
        assertEquals("бассейн" to "swimming", of("""{"name":"Бассейн","exercise":"Бег","category":"other"}"""))
        // The name match wins over the reps number.
        assertEquals("бокс" to "martial_arts", of("""{"name":"Бокс","reps":100}"""))
        // A name that matches nothing, with only a note, falls to other.
        assertEquals("other", of("""{"name":"Жим","note":5}""").second)
        // A short name maps to a fuller exercise, and weight gives strength.
        assertEquals("становая тяга" to "strength", of("""{"name":"Становая","weight_kg":120}"""))
        // A name that only contains the word still matches.
        assertEquals("бокс" to "martial_arts", of("""{"name":"Занятие боксом"}"""))
        // A longer name that starts with a known exercise keeps its full text.
        assertEquals("становая тяга сумо", of("""{"name":"Становая тяга сумо"}""").first)
        val kept = workoutWithLocalCategory(JSONObject("""{"name":"Жим","weight_kg":60,"extra":1}""")).keys().asSequence().toSet()
        // Unknown keys such as extra are dropped from the result.
        assertEquals(setOf("name", "category", "exercise", "weight_kg"), kept)
    }

    @Test
    fun highDaysBeatEarlierBestsOnlyNotSameDayAttempts() {
        fun press(n: Long, sets: Int, reps: Int, kg: Double) = w(n, """{"name":"Жим","sets":$sets,"reps":$reps,"weight_kg":$kg}""")
        fun run(n: Long, km: Int, min: Int) = w(n, """{"name":"Бег","distance_km":$km,"duration_min":$min}""")
        // Day 0 holds the first presses, so it is not high even with two. Day 1's 65 kg does not
        // beat 70 kg, day 2's 72.5 kg does, and the 5×5 of day 3 is not expected.
        val entries = listOf(
            press(0, 3, 10, 60.0), press(0, 3, 10, 70.0), press(1, 3, 10, 65.0), press(2, 3, 10, 72.5), press(3, 5, 5, 100.0),
            // Faster over 5 km on day 4, farther in 30 minutes on day 5; day 6 and 7 set nothing new.
            run(0, 5, 30), run(4, 5, 28), run(5, 6, 30), run(6, 7, 31), run(7, 5, 28),
        )
        // Shuffled with a fixed seed, so the input order must not matter and the run repeats.
        assertEquals(setOf(day(2), day(4), day(5)), workoutHighDays(entries.shuffled(java.util.Random(1))))
    }

    @Test
    fun thoughtDaysMarkCardsHighAndTheThirdDayAfterTheLastOneRed() {
        fun thought(n: Long, cards: Int) = Entry("t$n$cards", day(n), "thought",
            JSONObject().put("cards", JSONArray(List(cards) { JSONObject() })))
        val entries = listOf(thought(0, 0), thought(0, 2), thought(1, 0), thought(3, 0),
            Entry("s", day(4), "summary", JSONObject()), thought(9, 1))
        // As of day 6, day 0 is High because one of its thoughts has cards. The summary on day 4
        // and the future thought on day 9 add nothing.
        assertEquals(mapOf(day(0) to High, day(1) to Regular, day(3) to Regular), thoughtDayMarks(entries, day(6)))
        // One day later, day 6 (the third day after day 3) turns Red.
        assertEquals(Red, thoughtDayMarks(entries, day(7))[day(6)])
        // With today before every entry the map is empty.
        assertEquals(emptyMap<LocalDate, ActivityMark>(), thoughtDayMarks(entries, day(-1)))
    }
}
