/*
 * Keeps Compose-observable quest and award state, rebuilt by refresh from diary entries, step
 * counts and stored "quest:" rows. Refresh first settles accepted quests whose completion day can
 * now be found and saves them as completed. It then collects every completed date as gold and
 * offers a quest for the current week only when none exists. Last, it judges one day for an award.
 * Callers set catalog and steps before refresh; newGold and dayAward stay set until cleared.
 */
package personal.dayline

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.time.LocalDate
import java.time.LocalDateTime

class WeekCenter(private val diary: DiaryState) {
    var progress by mutableStateOf<QuestProgress?>(null)
        private set
    var catalog by mutableStateOf<List<Quest>>(emptyList())
    var gold by mutableStateOf<Set<LocalDate>>(emptySet())
        private set
    var newGold by mutableStateOf<LocalDate?>(null)
        private set
    var dayAward by mutableStateOf<LocalDate?>(null)
        private set

    var steps by mutableStateOf<Map<LocalDate, Long>>(emptyMap())

    // The week's quest: completion is re-derived from facts already
    // observed (entries + steps). "Gold" is any completed quest.
    suspend fun refresh(now: LocalDateTime) {
        val today = now.toLocalDate()
        val week = stepWeekStart(today)
        val all = diary.entries
        // Snapshots are read once so reassigning the state while this method suspends cannot
        // change the inputs of the pass.
        val stepSnapshot = steps
        val candidateCatalog = catalog
        val profiles = diary.nutritionProfiles
        val rows = diary.listFeatures("quest:").map { it.questProgress() }
        val settled = rows.map { row ->
            val quest = candidateCatalog.find { it.id == row.id }
            val day = if (row.status == "accepted" && quest != null) {
                // A null acceptedOn falls back to the week start, so completion is searched from
                // the first day of that week.
                questDay(quest, all, stepSnapshot, row.week, row.acceptedOn ?: row.week)
            } else null
            if (day != null) row.copy(status = "completed", completed = day).also {
                diary.saveFeature("quest:${it.week}", it.json())
                // With several rows completing in one pass, newGold holds the last one in row
                // order.
                newGold = day
            } else row
        }
        gold = settled.mapNotNull { it.completed }.toSet()
        // Rows are keyed by week start, so the current row is the one whose week equals
        // stepWeekStart(today).
        val current = settled.firstOrNull { it.week == week }
        if (current != null) {
            progress = current
        } else {
            // No quest this week yet. One is only offered once the latest
            // closed week has raw facts: rows other than week reports, or step days.
            val reportStats = if (candidateCatalog.isNotEmpty()) {
                weekStats(all, stepSnapshot, latestClosedWeek(today))
            } else null
            val report = reportStats?.rows.orEmpty().any { !isWeekReport(it.kind) } ||
                reportStats?.stepDays.orEmpty().isNotEmpty()
            if (report) {
                val chosen = withContext(Dispatchers.Default) {
                    // Ids from the last eight stored rows are passed so a recent quest is not
                    // offered again.
                    chooseQuest(candidateCatalog, all, stepSnapshot, week, rows.takeLast(8).map { it.id }.toSet())
                }
                if (chosen != null) updateQuest(QuestProgress(week, chosen.id, "offered"))
                else progress = null
            } else progress = null
        }
        // Day award: complete when nutrition, activity, and thought are each
        // Regular or High. From 21:00 today is judged, before that yesterday;
        // each day is awarded only once.
        val awardDay = if (now.hour >= 21) today else today.minusDays(1)
        val excellent = withContext(Dispatchers.Default) {
            val nutrition = nutritionDays(all, profiles)[awardDay]
            val nutritionMark = nutritionDayMark(nutrition, true)
            val training = trainingMark(stepSnapshot[awardDay], all.any { it.kind == "workout" && it.date == awardDay })
            val thought = thoughtDayMarks(all, today)[awardDay]
            listOf(nutritionMark, training, thought)
                .all { it == ActivityMark.Regular || it == ActivityMark.High }
        }
        // The stored marker makes a later refresh for the same day skip the award.
        if (excellent && diary.loadFeature("day-award:$awardDay") == null) {
            diary.saveFeature("day-award:$awardDay", JSONObject().put("seen", true))
            dayAward = awardDay
        }
    }

    suspend fun updateQuest(value: QuestProgress) {
        diary.saveFeature("quest:${value.week}", value.json())
        progress = value
    }

    suspend fun markReportSeen(date: LocalDate) =
        diary.insertFeature("report-seen:$date", JSONObject().put("seen", true))
    suspend fun hasSeenReport(date: LocalDate) =
        diary.loadFeature("report-seen:$date") != null
    /**
     * Called once the award has been shown, so it is not shown again.
     */
    fun clearDayAward() { dayAward = null }

    fun clearGold() { newGold = null }
}
