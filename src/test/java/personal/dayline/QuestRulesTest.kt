/*
 * Unit tests of the weekly quest rules and the week statistics. questDay finds the day a quest was
 * met. chooseQuest drops quests whose access is missing or that recent workouts and steps already
 * achieve, then picks among the rest. WeekStats derives weight trends, report prompts and report
 * ids. Every date is an offset from one fixed Monday, and the helpers build entries and quests
 * with only the fields each case needs.
 */
package personal.dayline

import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

class QuestRulesTest {
    // A Monday in January, inside the ski season; its epoch day 20094 is even.
    private val start = LocalDate.of(2025, 1, 6)
    private fun day(n: Long) = start.plusDays(n)
    private var ids = 0
    /**
     * Each call takes a fresh id from the counter, so entries made on the same day never share an
     * id. The extra text is spliced into the JSON right after the name.
     */
    private fun w(n: Long, name: String, extra: String = "") = Entry("e${ids++}", day(n), "workout", JSONObject("""{"name":"$name"$extra}"""))
    private fun quest(id: String, measure: String = "", min: Double = 0.0, access: String = "", tokens: List<String> = listOf("квест")) =
        Quest(id, id, tokens, measure, min, access)
    /**
     * Fills the 28 days before start, day(-1) to day(-28), with the same count; start itself gets
     * none.
     */
    private fun steps(perDay: Long) = (1..28L).associate { day(-it) to perDay }
    private fun pick(catalog: List<Quest>, previous: Set<String> = emptySet(), steps: Map<LocalDate, Long> = emptyMap(), at: LocalDate = start) =
        chooseQuest(catalog, emptyList(), steps, at, previous)
    private fun offered(quest: Quest, vararg entries: Entry, steps: Map<LocalDate, Long> = emptyMap(), at: LocalDate = start) =
        chooseQuest(listOf(quest), entries.toList(), steps, at, emptySet())

    @Test
    fun questDayFindsTheEarliestQualifyingDayFromNotBefore() {
        val walk = quest("steps10", "steps", 10_000.0)
        val steps = mapOf(day(0) to 9_999L, day(2) to 10_000L, day(4) to 12_000L, day(7) to 20_000L)
        // With 10 000 as the minimum, 9 999 on day 0 misses and day 2 meets it exactly, so the
        // bound is inclusive. From day 3 the first hit is day 4. From day 5 nothing qualifies,
        // because the 20 000 steps on day 7 fall a week after start and are not counted.
        assertEquals(day(2), questDay(walk, emptyList(), steps, start))
        assertEquals(day(4), questDay(walk, emptyList(), steps, start, notBefore = day(3)))
        assertNull(questDay(walk, emptyList(), steps, start, notBefore = day(5)))

        fun first(quest: Quest, vararg entries: Entry) = questDay(quest, entries.toList(), emptyMap(), start)
        // 3×12 plus 20 on one day makes 56; a missing sets counts as one.
        val reps = quest("reps", "total_reps", 56.0, tokens = listOf("отжим"))
        val sets = w(1, "Отжимания", ""","sets":3,"reps":12""")
        assertEquals(day(1), first(reps, sets, w(1, "отжимания", ""","reps":20""")))
        // 36 from the sets plus 19 makes 55, one short of 56.
        assertNull(first(reps, sets, w(1, "отжимания", ""","reps":19""")))
        // The same 20 reps on day 2 don't count, because the sum is per day: 36 on day 1 and 20 on
        // day 2.
        assertNull(first(reps, sets, w(2, "отжимания", ""","reps":20""")))

        val runs = arrayOf(w(0, "Бег", ""","distance_km":4"""), w(3, "бег", ""","distance_km":5"""),
            w(2, "Плавание", ""","distance_km":9"""), w(-1, "бег", ""","distance_km":9"""))
        // Day 0's 4 km is too short, the 9 km swim doesn't match the token, and day -1 comes
        // before start, so the first 5 km run is on day 3. Names match regardless of case.
        assertEquals(day(3), first(quest("run5", "distance_km", 5.0, tokens = listOf("бег")), *runs))
        // With no measure, any matching entry qualifies, so day 0's 4 km run is enough.
        assertEquals(day(0), first(quest("any", tokens = listOf("бег")), *runs))
    }

    @Test
    fun accessNeedsTheRightActivityInTheFourPriorWeeks() {
        val swim = w(-3, "Бассейн", ""","category":"swimming"""")
        val ski = w(-10, "Лыжи", ""","category":"skiing"""")
        assertNotNull(offered(quest("pool", access = "pool"), swim))
        // A swim 29 days back lies outside the four prior weeks, while the one on day -3 lies
        // inside.
        assertNull(offered(quest("pool", access = "pool"), w(-29, "Бассейн", ""","category":"swimming"""")))
        assertNotNull(offered(quest("ski", access = "ski"), ski))
        // February 20 is only 11 days before March 3, so the four-week window still holds; the
        // refusal comes from the later date alone, unlike the January start.
        assertNull(offered(quest("ski", access = "ski"), ski.copy(date = LocalDate.of(2025, 2, 20)), at = LocalDate.of(2025, 3, 3)))
        // Rope and band access come from the workout name alone, here written in capitals; gym
        // access also comes from a rowing category.
        assertNotNull(offered(quest("rope", access = "rope"), w(-1, "Прыжки на СКАКАЛКЕ")))
        assertNotNull(offered(quest("gym", access = "gym"), w(-1, "Гребля", ""","category":"rowing"""")))
        assertNotNull(offered(quest("band", access = "band"), w(-1, "Тяга резинки")))
    }

    @Test
    fun questsAlreadyAchievedOrTooEasyAreNotOffered() {
        val run = quest("run5", "distance_km", 5.0, tokens = listOf("бег"))
        // A 5 km run 28 days back still counts as achieved, so run5 is withheld; one day earlier,
        // it is offered again.
        assertNull(offered(run, w(-28, "Бег", ""","distance_km":5""")))
        assertNotNull(offered(run, w(-29, "Бег", ""","distance_km":5""")))
        // walk30 is withheld when every one of the 28 days already reached 10 000 steps, and it is
        // offered at 9 999.
        assertNull(offered(quest("walk30"), steps = steps(10_000)))
        assertNotNull(offered(quest("walk30"), steps = steps(9_999)))
        // With no step history steps15 is not offered; with 9 000 steps a day it is.
        assertNull(offered(quest("steps15", "steps", 15_000.0)))
        assertNotNull(offered(quest("steps15", "steps", 15_000.0), steps = steps(9_000)))
    }

    @Test
    fun choicePrefersNewQuestsThenEasierOnesForLowStepsAndIsStablePerWeek() {
        val a = quest("a"); val b = quest("b"); val walk = quest("walk30"); val ten = quest("steps10", "steps", 10_000.0)
        // b has never been offered, so it wins over a, which has.
        assertEquals(b, pick(listOf(a, b), setOf("a")))
        // Everything offered before: all stay in the pool, one per week.
        val all = setOf("a", "b")
        // Start, a week later and two weeks later pick a, b, a, so the choice turns over with the
        // week.
        assertEquals(listOf(a, b, a), (0L..2L).map { pick(listOf(a, b), all, at = start.plusWeeks(it)) })
        // Before the epoch the index still stays inside the list.
        assertEquals(b, pick(listOf(a, b), at = LocalDate.of(1969, 12, 29)))

        // An average of 4 000 steps picks steps10 over a. At 4 001 a is picked, so the low-step
        // cut-off includes 4 000.
        assertEquals(ten, pick(listOf(a, walk, ten), setOf("walk30"), steps(4_000)))
        assertEquals(a, pick(listOf(a, walk, ten), setOf("walk30"), steps(4_001)))
        // Without steps10 in the list, the same 4 000 steps give a, since walk30 was offered
        // before.
        assertEquals(a, pick(listOf(a, walk), setOf("walk30"), steps(4_000)))
        assertNull(pick(emptyList()))
    }

    @Test
    fun weightTrendNeedsThreeWeighInsOverFourDays() {
        fun stats(vararg kg: Pair<Long, Double>) =
            WeekStats(start, kg.map { (n, v) -> Entry("w$n", day(n), "weight", JSONObject().put("weight_kg", v)) }, emptyMap())
        val week = stats(0L to 80.0, 3L to 79.7, 6L to 79.4)
        // From 80 to 79.4 over six days is -0.1 kg a day, so -0.7 a week. The delta is the last
        // weigh-in minus the first, -0.6.
        assertEquals(-0.7, week.weightRate!!, 1e-9)
        assertEquals(-0.6, week.weightDelta!!, 1e-9)
        // Two weigh-ins are too few, and three spanning only days 0 to 3 cover too short a span.
        assertNull(stats(0L to 80.0, 6L to 79.4).weightRate)
        assertNull(stats(0L to 80.0, 1L to 79.0, 3L to 78.0).weightRate)
        // Days 0 to 4 are enough: -1 kg over four days is -0.25 a day, or -1.75 a week.
        assertEquals(-1.75, stats(0L to 80.0, 2L to 79.5, 4L to 79.0).weightRate!!, 1e-9)
        // A single weigh-in has no delta.
        assertNull(stats(2L to 80.0).weightDelta)
    }

    @Test
    fun reportsExistOnlyWithSomethingToReportAndTheirIdFollowsTheText() {
        fun week(vararg rows: Entry, steps: Map<LocalDate, Long> = emptyMap(), at: LocalDate = start) = WeekStats(at, rows.toList(), steps)
        // An empty week gives no prompt and no id for any kind, known or not.
        listOf("week_food", "week_thoughts", "week_workout", "other").forEach {
            assertNull(week().prompt(it)); assertNull(week().reportId(it))
        }
        val thought = Entry("t", day(1), "thought", JSONObject().put("title", "Утро").put("monologue", "Текст"))
        val withSteps = week(thought, steps = mapOf(day(1) to 5_000L))
        val id = withSteps.reportId("week_thoughts")
        // The thoughts prompt is the entry's date, a middle dot and the title, followed by the
        // monologue on its own line.
        assertEquals("${day(1)} · Утро\nТекст", withSteps.prompt("week_thoughts"))
        assertNull(withSteps.prompt("week_food"))
        // Steps alone give a workout prompt but no food prompt.
        assertNotNull(withSteps.prompt("week_workout"))
        // Steps don't enter the thoughts id: the same thought without them keeps it. Editing the
        // monologue or moving to the next week changes it.
        assertEquals(id, week(thought).reportId("week_thoughts"))
        val edited = thought.copy(result = JSONObject(thought.result.toString()).put("monologue", "Текст!"))
        assertNotEquals(id, week(edited).reportId("week_thoughts"))
        assertNotEquals(id, week(thought, at = start.plusWeeks(1)).reportId("week_thoughts"))
        // A single weigh-in is enough for a food prompt.
        assertNotNull(week(Entry("w", day(0), "weight", JSONObject().put("weight_kg", 80))).prompt("week_food"))
    }
}
