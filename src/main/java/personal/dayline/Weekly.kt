/*
 * Builds weekly statistics, stages one report capture per week and report kind, and picks and
 * checks weekly quests. stageWeekReports gathers entries, step counts and the following week's
 * quest text into WeekStats, then writes a JSON file per kind and queues it in DiaryDb. Quests
 * come from an asset catalog: chooseQuest filters them by access rules and recent history, and
 * questDay finds the first qualifying day. questProgress and json read and write the same keys, so
 * stored progress round-trips.
 */
package personal.dayline

import android.content.Context
import java.io.File
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

const val WEEK_FOOD = "week_food"
const val WEEK_THOUGHTS = "week_thoughts"
const val WEEK_WORKOUT = "week_workout"

fun isWeekReport(kind: String): Boolean =
	kind == WEEK_FOOD || kind == WEEK_THOUGHTS || kind == WEEK_WORKOUT

/**
 * This is one week before stepWeekStart(today); stageWeekReports ignores any later start.
 */
fun latestClosedWeek(today: LocalDate = LocalDate.now()): LocalDate = stepWeekStart(today).minusWeeks(1)

fun weekStats(entries: List<Entry>, steps: Map<LocalDate, Long>, start: LocalDate, quest: String = ""): WeekStats {
	val end = start.plusDays(7)
	// Workout history covers the seven days before start, not the week itself.
	val exerciseHistory = entries.filter {
		it.kind == "workout" && it.date >= start.minusWeeks(1) && it.date < start
	}
	// Entries and steps both cover seven days: start through start plus six days.
	return WeekStats(
		start,
		entries.filter { it.date in start..end.minusDays(1) },
		steps.filterKeys { it >= start && it < end },
		exerciseHistory,
		quest,
	)
}

/**
 * Returns null unless every item has a non-negative value. For example, items of 200, 300 and one
 * without the field give null, not 500; no items also gives null.
 */
fun completeFoodTotal(rows: List<Entry>, field: String): Double? {
	val items = rows.flatMap { array(it.result, "items") }
	val values = items.mapNotNull { number(it, field)?.takeIf { value -> value >= 0.0 } }
	return values.takeIf { it.isNotEmpty() && it.size == items.size }?.sum()
}

fun stageWeekReports(db: DiaryDb, context: Context, start: LocalDate, refresh: Boolean = false) {
	if (start > latestClosedWeek()) return
	// The quest text comes from the progress stored for the week after start.
	val stats = weekStats(
		db.entries(),
		db.stepDays(),
		start,
		db.feature("quest:${start.plusWeeks(1)}")?.questProgress()
			?.let { progress ->
				readQuests(context).firstOrNull { it.id == progress.id }
					?.let { "${it.title}. Статус: ${progress.status}." }
			}
			.orEmpty(),
	)
	val folder = File(context.filesDir, "capture").apply { mkdirs() }
	// A kind is skipped if it has no prompt or id, or if its capture already exists. It is also
	// skipped if it was snapshotted before, unless refresh is set.
	listOf(WEEK_FOOD, WEEK_THOUGHTS, WEEK_WORKOUT).forEach { kind ->
		val body = stats.prompt(kind) ?: return@forEach
		val id = stats.reportId(kind) ?: return@forEach
		val snapshot = "report-snapshot:$start:$kind"
		val previous = db.feature(snapshot)?.string("id").orEmpty()
		if (!refresh && previous.isNotBlank()) return@forEach
		if (db.containsCapture(id)) return@forEach
		val file = File(folder, "$id.json")
		// The file is written before queueing and snapshotting. On failure it is deleted and the
		// exception rethrown, so kinds already handled in this loop stay staged.
		try {
			file.writeText(JSONObject().put("id", id).put("kind", kind).put("text", body).toString())
			db.queue(Pending(id, start, kind, file.absolutePath, true))
			db.putFeature(snapshot, JSONObject().put("id", id))
		} catch (failure: Exception) {
			file.delete()
			throw failure
		}
	}
}

fun readQuests(context: Context): List<Quest> = JSONArray(context.assets.open("quests.json").bufferedReader().use { it.readText() }).let { list ->
	List(list.length()) { index ->
		list.getJSONObject(index).run {
			// A blank match field yields an empty list.
			Quest(getString("id"), getString("title"), getString("match").split('|').filter(String::isNotBlank), getString("measure"), getDouble("minimum"), getString("access"))
		}
	}
}

fun questDay(
	quest: Quest,
	entries: List<Entry>,
	steps: Map<LocalDate, Long>,
	start: LocalDate,
	notBefore: LocalDate = start,
): LocalDate? {
	val weekEnd = start.plusWeeks(1)
	// For step quests, the result is the earliest day from notBefore to week end whose count
	// reaches the minimum.
	if (quest.measure == "steps")
		return steps.filter { it.key >= notBefore && it.key < weekEnd && it.value >= quest.minimum }.keys.minOrNull()
	// An empty measure accepts any matching workout. total_reps sums reps times sets, with sets
	// defaulting to 1, so 3×10 plus 15 gives 45. Any other measure needs one workout at or above
	// the minimum.
	return entries.asSequence().filter {
		it.kind == "workout" && it.date >= notBefore && it.date < weekEnd && quest.matches(it)
	}.groupBy(Entry::date).filterValues { day ->
		when (quest.measure) {
			"" -> true
			"total_reps" -> day.sumOf { (number(it.result, "reps") ?: 0.0) * (number(it.result, "sets") ?: 1.0) } >= quest.minimum
			else -> day.any { (number(it.result, quest.measure) ?: 0.0) >= quest.minimum }
		}
	}.keys.minOrNull()
}

fun chooseQuest(catalog: List<Quest>, entries: List<Entry>, steps: Map<LocalDate, Long>, start: LocalDate, previous: Set<String>): Quest? {
	val older = entries.filter { it.kind == "workout" && it.date >= start.minusWeeks(4) && it.date < start }
	val activities = older.map { it.result.string("category") }.toSet()
	val priorSteps = steps.filterKeys { it >= start.minusWeeks(4) && it < start }
	// Median daily steps over the four weeks before start.
	val typicalSteps = priorSteps.values.sorted().takeIf(List<Long>::isNotEmpty)?.let { it[it.size / 2] }
	// A quest is dropped if access fails, or if it is walk30 or park40 and the median reaches
	// 10,000. Step quests are dropped without step data, as is a quest already met in any of the
	// four prior weeks.
	val eligible = catalog.filter { quest ->
		(when (quest.access) {
			"ski" -> start.monthValue in listOf(12, 1, 2) && "skiing" in activities
			"pool" -> "swimming" in activities
			"rope" -> "jump_rope" in activities || older.any { it.result.string("name").contains("скакалк", true) }
			"gym" -> activities.any { it in setOf("strength", "rowing", "cardio") }
			"cycle" -> "cycling" in activities
			"court" -> activities.any { it in setOf("football", "volleyball", "basketball", "tennis", "table_tennis", "badminton") }
			"combat" -> "martial_arts" in activities
			"band" -> older.any { workoutExercise(it.result).contains("резинк") }
			else -> true
		}) && !(quest.id in setOf("walk30", "park40") && typicalSteps != null && typicalSteps >= 10_000) &&
			!(quest.measure == "steps" && priorSteps.isEmpty()) &&
			(1..4).none { questDay(quest, older, priorSteps, start.minusWeeks(it.toLong())) != null }
	}.let { matching ->
		// Prefer quests not offered before, but fall back to all matching ones.
		matching.filter { it.id !in previous }.ifEmpty { matching }
	}
	if (eligible.isEmpty()) return null
	val easier = eligible.filter { it.id in setOf("walk30", "steps10") && it.id !in previous }
	// A median of 4,000 or less narrows the pool to easy quests not offered before.
	val pool = if (typicalSteps != null && typicalSteps <= 4_000 && easier.isNotEmpty()) easier else eligible
	// The pick is fixed per week: epoch day 19000 with 3 candidates takes index 1. floorMod keeps
	// the index non-negative.
	return pool[Math.floorMod(start.toEpochDay().toInt(), pool.size)]
}

/**
 * Blank or missing completed and accepted values become null.
 */
fun JSONObject.questProgress() = QuestProgress(
	LocalDate.parse(getString("week")), getString("id"), getString("status"),
	string("completed")?.takeIf(String::isNotBlank)?.let(LocalDate::parse),
	string("accepted")?.takeIf(String::isNotBlank)?.let(LocalDate::parse),
)

/**
 * With org.json, putting a null date removes that key.
 */
fun QuestProgress.json() = JSONObject().put("week", week.toString()).put("id", id)
	.put("status", status).put("completed", completed?.toString()).put("accepted", acceptedOn?.toString())
