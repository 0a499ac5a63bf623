package personal.dayline

import java.time.LocalDate

// How a week's quest stands.
data class QuestProgress(
    val week: LocalDate,
    val id: String,
    val status: String,
    val completed: LocalDate? = null,
    val acceptedOn: LocalDate? = null,
)
