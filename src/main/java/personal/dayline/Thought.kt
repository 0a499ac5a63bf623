package personal.dayline

import java.time.YearMonth

internal data class Thought(
    val entry: Entry,
    val cardId: String?,
    val title: String,
    val body: String,
    val tags: List<String>,
    val links: List<String>
) {
    /**
     * Groups by the ISO year-month of the entry date.
     */
    val month: String = YearMonth.from(entry.date).toString()
    /**
     * Cards keep their own id; whole sessions fall back to the entry id.
     */
    val id: String
        get() = cardId ?: entry.id
    val searchText: String = "$title $body ${tags.joinToString(" ")}"
}
