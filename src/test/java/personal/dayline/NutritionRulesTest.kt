/*
 * Tests the nutrition rules: reading typed goals, marking a day and a week against the plan,
 * collecting per-day totals with the profile and weight in force, the weight used for protein,
 * manual entries, the check before saving automatically and the calorie progress bar. Days are
 * counted from a fixed date, and food items are given as JSON text.
 */
package personal.dayline

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import personal.dayline.ActivityMark.*

// Robolectric because DiarySync.kt's file class builds WorkManager constraints when it loads.
@RunWith(RobolectricTestRunner::class)
class NutritionRulesTest {
    // The fixed base date; day(n) counts forward from it.
    private val d0 = LocalDate.of(2025, 3, 10)
    private fun day(n: Long) = d0.plusDays(n)
    // The id carries the item count, so two food entries on the same day stay distinct.
    private fun food(n: Long, vararg items: String) =
        Entry("f$n-${items.size}", day(n), "food", JSONObject().put("items", JSONArray(items.map(::JSONObject))))
    private fun weight(n: Long, kg: Double) = Entry("w$n", day(n), "weight", JSONObject().put("weight_kg", kg))
    // A day against a plan of 2000 kcal and 100 g protein.
    private fun nd(calories: Double, protein: Double) = NutritionDay(calories, protein, 2000.0, 100.0)

    @Test
    fun nutritionProfileAcceptsCommaAndDropsInvalidValues() {
        // A comma is read as the decimal point.
        assertEquals(NutritionProfile(d0, 2000.5, 1.6), nutritionProfile(d0, "2000,5", "1,6"))
        // A zero calorie goal is kept, but a zero protein factor is dropped.
        assertEquals(NutritionProfile(d0, 0.0, null), nutritionProfile(d0, "0", "0"))
        assertEquals(NutritionProfile(d0, null, null), nutritionProfile(d0, "-1", "abc"))
        assertEquals(NutritionProfile(d0, null, null), nutritionProfile(d0, "Infinity", "NaN"))
    }

    @Test
    fun dayMarkTakesTheWorseDeviationAndSparesUnfinishedDays() {
        fun mark(calories: Double, protein: Double, completed: Boolean) = nutritionDayMark(nd(calories, protein), completed)
        // A day without data is Rest even when completed.
        assertEquals(Rest, nutritionDayMark(null, true))
        // 5 % over on calories marks High; 5.5 % over on protein and 15 % under on calories mark
        // Regular.
        assertEquals(High, mark(2100.0, 100.0, false))
        assertEquals(Regular, mark(2000.0, 105.5, false))
        assertEquals(Regular, mark(1700.0, 100.0, false))
        // The same 16 % excess is Rest while the day is open and Pencil once it is completed.
        assertEquals(Rest, mark(2320.0, 100.0, false))
        assertEquals(Pencil, mark(2320.0, 100.0, true))
        // Protein 25 % short is Pencil, 26 % short is Red.
        assertEquals(Pencil, mark(2000.0, 75.0, true))
        assertEquals(Red, mark(2000.0, 74.0, true))
    }

    @Test
    fun weekIsJudgedBySummedTotalsOfSevenKnownDays() {
        val plan = nd(2000.0, 100.0)
        // The first day carries the total minus six plan days (12000), so the week's calories sum
        // to total against a plan of 14000.
        fun week(total: Double) = listOf(nd(total - 12000, 100.0)) + List(6) { plan }
        // Fewer than seven days, or an unknown day among them, gives no mark.
        assertNull(nutritionWeek(List(6) { plan }))
        assertNull(nutritionWeek(List(6) { plan } + null))
        // 25% over on one day and 25% under on another sum to the plan.
        assertEquals(High, nutritionWeek(listOf(nd(2500.0, 100.0), nd(1500.0, 100.0)) + List(5) { plan }))
        // Against 14000: +2.5 %, +3 %, +5 %, −7 %, +10 % and +10.07 %.
        val marks = listOf(14350.0, 14420.0, 14700.0, 13020.0, 15400.0, 15410.0).map { nutritionWeek(week(it)) }
        assertEquals(listOf(High, High, Regular, Rest, Pencil, Red), marks)
        // One day of 200 g protein puts the week at 800 g against 700.
        assertEquals(Red, nutritionWeek(List(6) { plan } + nd(2000.0, 200.0)))
    }

    @Test
    fun nutritionDaysUseTheProfileAndWeightInForceThatDayAndNeedCompleteItems() {
        val item = """{"energy_portion":1000,"protein_portion":40}"""
        // Day 2 sums three items from two entries: 3000 kcal and 120 g. Day 3 uses the second
        // profile and the 90 kg weight: 2.0 × 90 = 180.
        val entries = listOf(
            weight(1, 80.0), weight(3, 90.0), food(0, item), food(2, item), food(2, item, item), food(3, item),
            food(4, item, """{"energy_portion":500}"""), food(5, item, """{"energy_portion":-1,"protein_portion":2}"""), food(6),
        )
        val profiles = listOf(NutritionProfile(day(0), 2000.0, 1.0), NutritionProfile(day(3), 2500.0, 2.0))
        val days = nutritionDays(entries, profiles)
        // Day 0 has a profile but no weight yet; days 4 to 6 have a broken item or none.
        assertEquals(setOf(day(2), day(3)), days.keys)
        assertEquals(NutritionDay(3000.0, 120.0, 2000.0, 80.0), days[day(2)])
        assertEquals(NutritionDay(1000.0, 40.0, 2500.0, 180.0), days[day(3)])
        // A profile starting after all food, a zero calorie goal or no protein factor leaves no
        // day.
        listOf(NutritionProfile(day(7), 2000.0, 1.0), NutritionProfile(day(0), 0.0, 1.0), NutritionProfile(day(0), 2000.0, null))
            .forEach { assertEquals(emptyMap<LocalDate, NutritionDay>(), nutritionDays(entries, listOf(it))) }
    }

    @Test
    fun totalsAreZeroWithoutFoodAndNullForAMetricNoItemCarries() {
        // Totals are listed as energy, protein, fat and carbs; without food each is zero.
        assertEquals(listOf(0.0, 0.0, 0.0, 0.0), totals(listOf(weight(0, 80.0)), day(0)))
        val entries = listOf(
            food(0, """{"energy_portion":300,"protein_portion":10}"""),
            food(0, """{"energy_portion":200.5,"carbs_portion":"x"}""", """{"carbs_portion":5}"""),
            food(1, """{"energy_portion":999,"fat_portion":9}"""),
        )
        // The unreadable "x" is skipped, so carbs total 5; fat stays null because only the day 1
        // item carries it.
        assertEquals(listOf(500.5, 10.0, null, 5.0), totals(entries, day(0)))
    }

    @Test
    fun proteinWeightAveragesFourOrMoreRecentMeasurementsElseTakesTheLatest() {
        // Weights are looked up as of a given day from (day, kg) pairs.
        val log = listOf(day(0) to 90.0, day(3) to 80.0, day(5) to 82.0, day(6) to 84.0, day(10) to 86.0, day(20) to 70.0)
        assertNull(proteinWeightOn(log, day(-1)))
        // Only two measurements fall within the week before day 4, so the latest, 80, is used.
        assertEquals(80.0, proteinWeightOn(log, day(4))!!, 1e-9)
        assertEquals((90.0 + 80 + 82 + 84) / 4, proteinWeightOn(log, day(6))!!, 1e-9)
        // Day 0 has left the seven-day window, leaving three measurements.
        assertEquals(84.0, proteinWeightOn(log, day(7))!!, 1e-9)
        // No measurement falls within days 13 to 19, so the latest earlier one, 86, is used.
        assertEquals(86.0, proteinWeightOn(log, day(19))!!, 1e-9)
    }

    @Test
    fun manualResultParsesCommasAndEstimatesEnergyFromMacros() {
        fun item(name: String, vararg numbers: String) = manualResult(name, numbers.toList(), "").getJSONArray("items").getJSONObject(0)
        // Numbers follow the metrics order; the fifth value has no metric and is ignored.
        val typed = manualResult("Суп", listOf("120,5", "5", "x", "10", "99"), "72,4")
        assertEquals(72.4, typed.getDouble("weight_kg"), 1e-9)
        val soup = typed.getJSONArray("items").getJSONObject(0)
        assertEquals(listOf(120.5, 5.0, null, 10.0), metrics.map { soup.number("${it}_portion") })
        assertTrue(soup.isNull("fat_portion") && !soup.getBoolean("estimated"))
        val estimated = item("Каша", "", "10", "5", "20")
        // Energy is filled from the macros: 4 × 10 + 9 × 5 + 4 × 20 = 165.
        assertEquals(165.0, estimated.getDouble("energy_portion"), 1e-9)
        assertTrue(estimated.getBoolean("estimated"))
        // Without carbs no energy can be estimated, and the missing metric gets no key.
        val partial = item("Чай", "", "1", "0")
        assertTrue(partial.isNull("energy_portion") && !partial.has("carbs_portion"))
        // A blank name gives no item, but the weight is still kept.
        assertEquals("""{"items":[],"weight_kg":80}""", manualResult(" ", listOf("100"), "80").toString())
    }

    @Test
    fun automaticSaveNeedsCompleteDataAndNoOpenQuestion() {
        fun ok(kind: String, json: String) = canSaveAutomatically(kind, JSONObject(json))
        // A question is allowed on a thought but blocks a weight.
        assertTrue(ok("thought", """{"monologue":"x","question":"?"}"""))
        assertTrue(ok("summary", """{"monologue":"x"}"""))
        assertFalse(ok("thought", """{"monologue":" "}"""))
        assertFalse(ok("weight", """{"weight_kg":80,"question":"?"}"""))
        // Weight must lie within 1 to 800 kg inclusive.
        assertTrue(ok("weight", """{"weight_kg":1}""") && ok("weight", """{"weight_kg":800}"""))
        assertFalse(ok("weight", """{"weight_kg":0.99}""") || ok("weight", """{"weight_kg":800.01}""") || ok("weight", "{}"))
        // Zero energy is accepted; an empty list, a blank name, negative energy or missing energy
        // is not.
        assertTrue(ok("food", """{"items":[{"name":"вода","energy_portion":0}]}"""))
        assertFalse(ok("food", """{"items":[]}"""))
        assertFalse(ok("food", """{"items":[{"name":"a","energy_portion":1},{"name":" ","energy_portion":1}]}"""))
        assertFalse(ok("food", """{"items":[{"name":"a","energy_portion":-1}]}"""))
        assertFalse(ok("food", """{"items":[{"name":"a"}]}"""))
        assertFalse(ok("workout", """{"name":"бег"}"""))
    }

    @Test
    fun calorieProgressPlacesTheGoalAt95PercentAndOverflowsPastIt() {
        // The goal sits at 0.95 of the bar: 2100 / 2000 = 1.05 and 0.95 × 1.05 = 0.9975, while 1.1
        // overflows and the bar stays full.
        assertEquals(CalorieProgress(0.95f, 1.0, false), calorieProgress(2000.0, 2000.0))
        assertEquals(CalorieProgress(0.9975f, 1.05, false), calorieProgress(2100.0, 2000.0))
        assertEquals(CalorieProgress(1f, 1.1, true), calorieProgress(2200.0, 2000.0))
        // A hair past full, within rounding, is not overflow yet.
        assertFalse(calorieProgress(2105.2632, 2000.0).overflow)
        // The bar fills at 2000 / 0.95 = 2105.263…, so the first value is just below the tolerance
        // and the second past it.
        assertTrue(calorieProgress(2105.2633, 2000.0).overflow)
        assertEquals(CalorieProgress(0f, 0.0, false), calorieProgress(-50.0, 2000.0))
        // A missing value, a missing goal or a zero goal gives no ratio.
        listOf(null to 2000.0, 500.0 to null, 500.0 to 0.0).forEach { (value, goal) ->
            assertEquals(CalorieProgress(0f, null, false), calorieProgress(value, goal))
        }
    }

    @Test
    fun nutritionGoalsNeedAPositiveFactorAndANonNegativeCalorieGoal() {
        // The factor must be positive and finite, and the calorie goal finite and not negative.
        assertTrue(hasNutritionGoals("1,6", "2000,5"))
        assertTrue(hasNutritionGoals("0.8", "0"))
        assertFalse(hasNutritionGoals("0", "2000"))
        assertFalse(hasNutritionGoals("1.2", "-1"))
        assertFalse(hasNutritionGoals("NaN", "2000"))
        assertFalse(hasNutritionGoals("1.2", "Infinity"))
    }
}
