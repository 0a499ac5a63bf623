/*
 * Helpers for workout entries in a day tracker. They rate a day's activity from steps and workout
 * flags, decide whether a pause in activity gets a mark and on which day, lay out a 42-day
 * calendar grid, and normalize workout JSON. The numeric field names come from the keys of
 * workoutLimits, which workoutFields, workoutKey and workoutDetails share. workoutExercise gives
 * the normalized exercise name that both workoutKey and recentWorkoutTemplates group on.
 */
package personal.dayline

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit

import org.json.JSONArray
import org.json.JSONObject

const val WORKOUT = "workout"

const val WORKOUT_RATING = "workout_rating"

/**
 * Key order matters: workoutKey writes the numbers in this insertion order, so reordering keys
 * changes every key.
 */
val workoutLimits = linkedMapOf(
    "sets" to 1_000,
    "reps" to 10_000,
    "weight_kg" to 10_000,
    "duration_min" to 1_440,
    "distance_km" to 1_000,
)

/**
 * High is checked first, so 60_000 steps gives High even without a workout; 25_000 gives Regular;
 * null steps count as zero.
 */
fun trainingMark(steps: Long? = null, workout: Boolean = false, high: Boolean = false): ActivityMark =
    when {
        high || (steps ?: 0) >= 50_000 -> ActivityMark.High
        workout || (steps ?: 0) >= 20_000 -> ActivityMark.Regular
        else -> ActivityMark.Rest
    }

fun pauseMark(now: LocalDateTime, trackedFrom: LocalDate, activeDays: Set<LocalDate>): PauseMark? {
    val today = now.toLocalDate()
    if (today < trackedFrom || today in activeDays) return null
    // Пауза считается со дня после последней активности (не раньше trackedFrom),
    // сегодня включительно. До 8:00 отмечаем вчерашний день красным, если пауза
    // длиннее двух дней; иначе отмечаем сегодня: карандашом при паузе в два дня
    // до 19:00, красным в остальных случаях.
    val lastActive = activeDays.filter { it < today }.maxOrNull()
    val start = lastActive?.plusDays(1)?.coerceAtLeast(trackedFrom) ?: trackedFrom
    // Start and today are both counted: last active Monday and today Wednesday gives start Tuesday
    // and a gap of 2.
    val gap = ChronoUnit.DAYS.between(start, today) + 1
    val time = now.toLocalTime()
    return when {
        gap < 2 -> null
        // Before 8:00 a two-day gap gets no mark, and a longer gap marks yesterday.
        time < LocalTime.of(8, 0) -> if (gap > 2) PauseMark(today.minusDays(1), ActivityMark.Red) else null
        gap <= 2 && time < LocalTime.of(19, 0) -> PauseMark(today, ActivityMark.Pencil)
        else -> PauseMark(today, ActivityMark.Red)
    }
}

/** Шесть недель сеткой, начиная с недели первого дня месяца. */
fun calendarDays(month: YearMonth): List<LocalDate> {
    // Returns 42 consecutive days starting from the date that stepWeekStart gives for the first of
    // the month.
    val gridStart = stepWeekStart(month.atDay(1))
    return List(6 * 7) { gridStart.plusDays(it.toLong()) }
}

fun JSONObject.workoutFields(): JSONObject = JSONObject().apply {
    listOf("name", "category", "exercise").forEach { put(it, string(this@workoutFields, it)) }
    // Text fields are always written; a numeric field is copied only when number returns non-null.
    workoutLimits.keys.forEach { field -> number(this@workoutFields, field)?.let { put(field, it) } }
}

/**
 * Blank exercise falls back to name, and case and ё are folded so spelling variants group
 * together.
 */
fun workoutExercise(data: JSONObject): String = (string(data, "exercise").ifBlank { string(data, "name") })
    .trim()
    .lowercase()
    .replace('ё', 'е')

/** Ключ тренировки: упражнение и значения всех числовых полей. */
fun workoutKey(data: JSONObject): String = JSONArray().apply {
    put(workoutExercise(data))
    // Absent numbers become JSON null to keep positions aligned, e.g.
    // ["squat",3,10,null,null,null].
    workoutLimits.keys.forEach { put(number(data, it) ?: JSONObject.NULL) }
}.toString()

fun recentWorkoutTemplates(entries: List<Entry>, today: LocalDate = LocalDate.now(), zone: ZoneId = ZoneId.systemDefault()): List<Entry> =
    entries.asSequence()
        .filter { it.kind == WORKOUT }
        .sortedByDescending { it.result.optLong("used_at", it.date.atStartOfDay(zone).toInstant().toEpochMilli()) }
        .groupBy { workoutExercise(it.result) }
        .values
        .asSequence()
        // Упражнение, выполнявшееся только сегодня, в шаблоны не попадает.
        .filter { group ->
            group.any { entry ->
                val usedAt = entry.result.optLong("used_at", 0L)
                val date = if (usedAt > 0L) Instant.ofEpochMilli(usedAt).atZone(zone).toLocalDate() else entry.date
                date < today
            }
        }
        .map { it.first() }
        .take(3)
        .toList()

fun workoutDetails(data: JSONObject): String = buildList {
    val sets = number(data, "sets")
    val reps = number(data, "reps")
    when {
        sets != null && reps != null -> add("${fmt(sets)}×${fmt(reps)}")
        sets != null -> add("${fmt(sets)} подх.")
        reps != null -> add("${fmt(reps)} повт.")
    }
    number(data, "weight_kg")?.let { add("${fmt(it)} кг") }
    number(data, "duration_min")?.let { minutes ->
        if (minutes % 60.0 == 0.0) add("${fmt(minutes / 60)} ч") else add("${fmt(minutes)} мин")
    }
    number(data, "distance_km")?.let { add("${fmt(it)} км") }
}.joinToString(" · ")
