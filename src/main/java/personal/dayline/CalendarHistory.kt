/*
 * Turns logged entries and goal profiles into per-day and per-week activity marks for nutrition,
 * thoughts and workouts, and labels workout rows with a category. nutritionDays builds the day
 * totals and goals that nutritionDayMark and nutritionWeek then grade by percentage deviation.
 * Thought marks come from whether a day's entries carry cards, plus one missed day after the last
 * thought. Workout record days come from comparing each day's attempts with the bests stored from
 * earlier days.
 */
package personal.dayline

import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.max
import org.json.JSONException
import org.json.JSONObject

internal fun nutritionProfile(from: LocalDate, calorieText: String, factorText: String): NutritionProfile {
    // A comma is read as a decimal point, so "2,5" gives 2.5; text that is not a number, or is
    // negative, infinite or NaN, gives null.
    fun positive(text: String) = text.replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 }
    // A zero factor becomes null here, but zero calories stay 0.0 and are rejected later in
    // nutritionDays.
    return NutritionProfile(from, positive(calorieText), positive(factorText)?.takeIf { it > 0.0 })
}

/**
 * Percentage distance from the goal, in either direction: 2100 against 2000 gives 5.0. The goal
 * must be nonzero; nutritionDays only builds days whose goals are positive.
 */
private fun deviation(actual: Double, goal: Double): Double = 100 * abs(actual - goal) / goal

// Marks a day by the worse of its calorie and protein deviations from the goals.
internal fun nutritionDayMark(day: NutritionDay?, completed: Boolean): ActivityMark = when {
    day == null -> ActivityMark.Rest
    else -> {
        val worst = max(
            deviation(day.calories, day.calorieGoal),
            deviation(day.protein, day.proteinGoal),
        )
        when {
            worst.atMost(5) -> ActivityMark.High
            worst.atMost(15) -> ActivityMark.Regular
            // This check comes before Pencil, so an incomplete day worse than 15% is Rest rather
            // than Pencil or Red: at 20% it is Rest if not completed and Pencil if completed.
            !completed -> ActivityMark.Rest
            worst.atMost(25) -> ActivityMark.Pencil
            else -> ActivityMark.Red
        }
    }
}

// Judges a full week by its summed totals against its summed goals, not by the
// per-day percentages.
internal fun nutritionWeek(days: List<NutritionDay?>): ActivityMark? {
    // Any missing day, or a list that is not exactly seven long, gives no week mark at all.
    if (days.size != 7 || days.any { it == null }) return null
    val full = days.filterNotNull()
    // Summing first lets days that are over and under the goal cancel: 1900 and 2100 against 2000
    // each day give 0%.
    val calorieDeviation = deviation(full.sumOf { it.calories }, full.sumOf { it.calorieGoal })
    val proteinDeviation = deviation(full.sumOf { it.protein }, full.sumOf { it.proteinGoal })
    val worst = max(calorieDeviation, proteinDeviation)
    return when {
        worst.atMost(3) -> ActivityMark.High
        worst.atMost(5) -> ActivityMark.Regular
        worst.atMost(7) -> ActivityMark.Rest
        worst.atMost(10) -> ActivityMark.Pencil
        else -> ActivityMark.Red
    }
}

// A day counts only when every item has calories and protein. A broken item fails
// the day instead of quietly becoming zero. Each day is judged against the profile
// in force on that day and against that day's own weight.
internal fun nutritionDays(entries: List<Entry>, profiles: List<NutritionProfile>): Map<LocalDate, NutritionDay> {
    val weightLog = weights(entries)
    val byDay = entries.asSequence()
        .filter { it.kind == "food" }
        .groupBy { it.date }
    return byDay.mapNotNull { (date, meals) ->
        // profiles are sorted by effective date; find the last one in force then
        val profile = profiles.lastOrNull { it.from <= date } ?: return@mapNotNull null
        val calorieGoal = profile.calories?.takeIf { it > 0.0 } ?: return@mapNotNull null
        val proteinRatio = profile.factor ?: return@mapNotNull null
        val weight = proteinWeightOn(weightLog, date) ?: return@mapNotNull null
        // The protein goal is the day's weight times the profile factor; 80 kg at 1.5 gives 120.
        val proteinGoal = (weight * proteinRatio).takeIf { it > 0.0 } ?: return@mapNotNull null
        val items = meals.flatMap { it.result.array("items") }
        fun dayTotal(field: String): Double? {
            // Missing or negative values are dropped here, so the size check that follows detects
            // them: three items with one lacking protein give two portions and the day is skipped.
            val portions = items.mapNotNull { it.number(field)?.takeIf { value -> value >= 0.0 } }
            // A day with no items also yields null.
            return portions.takeIf { it.size == items.size && it.isNotEmpty() }?.sum()
        }
        val calories = dayTotal("energy_portion") ?: return@mapNotNull null
        val protein = dayTotal("protein_portion") ?: return@mapNotNull null
        date to NutritionDay(calories, protein, calorieGoal, proteinGoal)
    }.toMap()
}

internal fun thoughtDayMarks(entries: List<Entry>, today: LocalDate): Map<LocalDate, ActivityMark> {
    val days = entries
        .filter { it.kind == "thought" && it.date <= today }
        .groupBy { it.date }
    // A day is High if any of its thought entries has a non-empty cards array, otherwise Regular.
    val marks = days.mapValues { (_, daily) ->
        if (daily.any { (it.result.optJSONArray("cards")?.length() ?: 0) > 0 }) ActivityMark.High else ActivityMark.Regular
    }.toMutableMap()
    // The day three days after the last thought day is marked missed once it has passed.
    val lastDay = days.keys.maxOrNull()
    val missed = lastDay?.plusDays(3)
    // Because the last day D is the latest key, D+3 is always a new key and never overwrites a
    // thought day; it is marked only once today is past it.
    if (missed != null && missed < today) marks[missed] = ActivityMark.Red
    return marks
}

// Derives the workout category from the exercise name and normalizes a few
// exercise names.
@Throws(JSONException::class)
internal fun workoutWithLocalCategory(row: JSONObject): JSONObject {
    // The category is derived only after "exercise" is removed from the copy, and the key is then
    // written back with the normalized name.
    val workout = row.workoutFields().also { it.remove("exercise") }
    val text = workoutExercise(workout)
    // The first matching branch wins, so the order of these checks decides overlaps.
    val category = when {
        listOf("плав", "бассейн", "крол").any(text::contains) -> "swimming"
        listOf("бокс", "карате", "единобор", "дзюдо", "борьб", "кикбокс").any(text::contains) -> "martial_arts"
        listOf("велосипед", "вело", "сайкл").any(text::contains) -> "cycling"
        listOf("бег", "пробеж").any(text::contains) -> "running"
        listOf("ходьб", "прогул").any(text::contains) -> "walking"
        text.contains("йог") -> "yoga"
        text.contains("теннис") -> "tennis"
        text.contains("футбол") -> "football"
        text.contains("баскетбол") -> "basketball"
        text.contains("волейбол") -> "volleyball"
        text.contains("растяж") -> "stretching"
        text.contains("греб") -> "rowing"
        text.contains("танц") -> "dance"
        text.contains("лыж") -> "skiing"
        text.contains("коньк") -> "skating"
        text.contains("скал") -> "climbing"
        text.contains("скакалк") -> "jump_rope"
        text.contains("поход") -> "hiking"
        text.contains("гимнаст") -> "gymnastic"
        text.contains("кардио") -> "cardio"
        // With no keyword match, any of weight, sets or reps marks the row as strength.
        workout.number("weight_kg") != null || workout.number("sets") != null || workout.number("reps") != null -> "strength"
        else -> "other"
    }
    // These renames apply only when the whole text matches exactly, not to substrings.
    val exercise = when (text) {
        "становая" -> "становая тяга"
        "занятие боксом" -> "бокс"
        else -> text
    }
    return workout.apply {
        put("exercise", exercise)
        put("category", category)
    }
}

private fun recordAttempt(
    best: MutableMap<List<Any>, Double>,
    highDays: MutableSet<LocalDate>,
    date: LocalDate,
    dayBest: MutableMap<List<Any>, Double>,
    key: List<Any>,
    score: Double,
) {
    // An attempt counts as a record only if it beats an earlier best by more than 1e-8; the first
    // attempt for a key has no earlier best and is never a record.
    best[key]?.let { old ->
        if (score > old + 1e-8) highDays += date
    }
    // The day's best is kept apart and merged into best only after the whole day, in
    // workoutHighDays.
    dayBest[key] = maxOf(dayBest[key] ?: Double.NEGATIVE_INFINITY, score)
}

// An attempt is a record only against bests from earlier dates; entries on the
// same date do not compete with each other.
internal fun workoutHighDays(entries: List<Entry>): Set<LocalDate> {
    val best = mutableMapOf<List<Any>, Double>()
    val highDays = mutableSetOf<LocalDate>()
    entries.asSequence()
        .filter { it.kind == "workout" }
        .sortedBy { it.date }
        .groupBy { it.date }
        .forEach { (date, workouts) ->
            val dayBest = mutableMapOf<List<Any>, Double>()
            workouts.forEach { entry ->
                val workout = entry.result
                val exercise = workoutExercise(workout)
                // Sets and reps are part of the key, so 3×5 and 3×8 at the same weight are tracked
                // separately.
                workout.number("sets")?.let { sets ->
                    workout.number("reps")?.let { reps ->
                        workout.number("weight_kg")?.let { weight ->
                            recordAttempt(best, highDays, date, dayBest, listOf(exercise, "weight", sets, reps), weight)
                        }
                    }
                }
                workout.number("duration_min")?.let { duration ->
                    workout.number("distance_km")?.let { distance ->
                        recordAttempt(best, highDays, date, dayBest, listOf(exercise, "speed", distance), -duration)
                        // Here the duration is the key and a longer distance in that time is the
                        // record.
                        recordAttempt(best, highDays, date, dayBest, listOf(exercise, "distance", duration), distance)
                    }
                }
            }
            dayBest.forEach { (key, value) -> best[key] = maxOf(best[key] ?: Double.NEGATIVE_INFINITY, value) }
        }
    return highDays
}

/**
 * The small tolerance keeps floating error, such as 5.0000000001, from pushing a value into the
 * next band.
 */
private fun Double.atMost(limit: Int): Boolean = this <= limit + 1e-8
