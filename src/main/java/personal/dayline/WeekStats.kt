/*
 * Builds one week's summary from logged entries and step counts, and turns it into prompt text for
 * three report kinds. The properties are computed eagerly when the object is built, in declaration
 * order. prompt reads them to assemble each report kind, and reportId hashes that prompt text.
 * Where the data for a kind is empty, prompt gives null, so reportId gives null as well.
 */
package personal.dayline

import java.time.LocalDate
import java.util.UUID

/** Aggregated view of one week. */
data class WeekStats(
    val start: LocalDate,
    val rows: List<Entry>,
    val stepDays: Map<LocalDate, Long>,
    val previous: List<Entry> = emptyList(),
    val quest: String = ""
) {
    val workouts = rows.filter { it.kind == "workout" }
    val thoughts = rows.filter { it.kind == "thought" }
    /**
     * Sums the sizes of every thought's "cards" array.
     */
    val ideas    = thoughts.sumOf { it.result.array("cards").size }
    /**
     * A workout without a "duration_min" number adds 0.
     */
    val workoutMinutes = workouts.sumOf { it.result.number("duration_min") ?: 0.0 }
    val workoutDays = workouts.map { it.date }.distinct().size
    val weighIns = weights(rows)
    /**
     * Food rows grouped by calendar date.
     */
    val foodDays = rows.filter { it.kind == "food" }.groupBy { it.date }
    /**
     * Days for which completeFoodTotal returns null are dropped, so the averages below cover only
     * the remaining days.
     */
    val kcalDays = foodDays.values.mapNotNull { rows -> completeFoodTotal(rows, "energy_portion") }
    val proteinDays = foodDays.values.mapNotNull { rows -> completeFoodTotal(rows, "protein_portion") }
    val stepTotal = stepDays.values.sum()
    /**
     * Final minus first weigh-in, or null when there are fewer than two.
     */
    val weightDelta = if (weighIns.size >= 2) weighIns.last().second - weighIns.first().second else null
    // Least-squares slope of weight over days, scaled to kg per week
    val weightRate = if (weighIns.size < 3 || weighIns.last().first < weighIns.first().first.plusDays(4)) null else {
        // x is days since the week start; e.g. weigh-ins of 80, 79.5 and 79 on days 0, 2 and 4
        // give mx=2, den=8 and a numerator of -2, so 7 × -0.25 = -1.75 kg per week.
        val xs = weighIns.map { (day, _) -> (day.toEpochDay() - start.toEpochDay()).toDouble() }
        val ys = weighIns.map { it.second }
        val mx = xs.average(); val my = ys.average()
        val den = xs.sumOf { (it - mx) * (it - mx) }
        // The den check returns null when every x is equal.
        if (den == 0.0) null else 7.0 * xs.indices.sumOf { (xs[it] - mx) * (ys[it] - my) } / den
    }

    /** Stable id derived from the week start, the kind and the prompt text. */
    fun reportId(kind: String): String? = prompt(kind)?.let { source ->
        UUID.nameUUIDFromBytes("$start\u0000$kind\u0000$source".toByteArray(Charsets.UTF_8)).toString()
    }

    /**
     * Returns null for an unknown kind or when that kind has no data.
     */
    fun prompt(kind: String): String? = when (kind) {
        "week_thoughts" -> thoughts.ifEmpty { null }?.joinToString("\n\n") { row ->
            "${row.date} · ${row.result.string("title").take(120)}\n" +
            row.result.string("monologue").take(2000)
        }?.take(16000)
        "week_food" -> if (foodDays.isEmpty() && weighIns.isEmpty()) null else buildString {
            // Russian-language lines: food days logged out of 7, then how many of them have
            // complete totals.
            appendLine("Записанных дней питания: ${foodDays.size} из 7. Полные числовые итоги: ${kcalDays.size}.")
            if (kcalDays.isNotEmpty()) appendLine("Среднее записанное: ${fmt(kcalDays.average())} ккал.")
            if (proteinDays.isNotEmpty()) appendLine("Среднее записанное: ${fmt(proteinDays.average())} г белка.")
            weightDelta?.let { appendLine("Разница замеров: ${fmt(it)} кг. Число замеров: ${weighIns.size}.") }
            weightRate?.let { appendLine("Тренд: ${fmt(it)} кг в неделю.") }
            weighIns.forEach { (day, kg) -> appendLine("$day: вес ${fmt(kg)} кг") }
            // Sorting the map lists the days in date order; each day's item list is cut at 1300
            // characters.
            foodDays.toSortedMap().forEach { (day, rows) ->
                val items = rows.flatMap { it.result.array("items") }
                    .joinToString(", ") { item ->
                        "${item.string("name").take(110)}${item.number("amount")?.let { " ${fmt(it)} ${item.string("unit")}" } ?: ""}"
                    }.take(1300)
                appendLine("$day: $items")
            }
        }
        "week_workout" -> if (workouts.isEmpty() && stepDays.isEmpty()) null else buildString {
            // A weekly header of workout count, distinct active days and total minutes.
            appendLine("Неделя с $start. Тренировок: ${workouts.size}. Активных дней: $workoutDays. Минут: $workoutMinutes.")
            // Compares against the previous week's entry count and distinct days.
            appendLine("Прошлая неделя: ${previous.size} записанных упражнений за ${previous.map { it.date }.distinct().size} дн.")
            stepDays.toSortedMap().forEach { (day, steps) -> appendLine("$day: $steps шагов") }
            if (quest.isNotBlank()) appendLine("Квест: $quest")
            // Only the first 120 workouts are listed.
            workouts.take(120).forEach { row -> appendLine("${row.date}: ${row.result.string("name")}, ${workoutDetails(row.result)}") }
        }
        else -> null
    }
}
