package personal.dayline

import java.time.LocalDate

suspend fun updateQuestStatus(
    center: WeekCenter,
    progress: QuestProgress,
    status: String
) {
    // Only "accepted" stamps today's date; any other status clears acceptedOn.
    val nextProgress = progress.copy(
        status = status,
        acceptedOn = if (status == "accepted") LocalDate.now() else null
    )
    center.updateQuest(nextProgress)
}
