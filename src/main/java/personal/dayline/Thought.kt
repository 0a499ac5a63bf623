/*
 * Holds one searchable thought, which is either a whole session entry or an idea card, plus
 * helpers that bold matches of a search term and trim a body so the match shows.
 */
package personal.dayline

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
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
     * Groups thoughts by calendar month in ISO year-month form.
     */
    val month: String = YearMonth.from(entry.date).toString()
    /**
     * Session thoughts have no card id, so they fall back to their entry's id.
     */
    val id: String
        get() = cardId ?: entry.id
    /**
     * Built once at construction, so later edits to the inputs do not change it.
     */
    val searchText: String = "$title $body ${tags.joinToString(" ")}"
}

/** Marks every match of the needle, ignoring case; a blank needle marks nothing. */
internal fun highlightThought(text: String, needle: String): AnnotatedString = buildAnnotatedString {
    var from = 0
    // Matched text is copied from the source, so it keeps its own case. For "Ab ab" and "ab", both
    // matches are bolded and " " stays plain.
    var match = if (needle.isBlank()) -1 else text.indexOf(needle, ignoreCase = true)
    while (match >= 0) {
        append(text.substring(from, match))
        withStyle(SpanStyle(color = Lime, fontWeight = FontWeight.Bold)) { append(text.substring(match, match + needle.length)) }
        from = match + needle.length
        match = text.indexOf(needle, from, ignoreCase = true)
    }
    append(text.substring(from))
}

/** An excerpt around the first match, so the match stays visible in a three-line card. */
internal fun thoughtSnippet(body: String, needle: String): String {
    val match = if (needle.isBlank()) -1 else body.indexOf(needle, ignoreCase = true)
    // No match gives -1, so an empty or unmatched search also returns the whole body.
    if (match < 60) return body
    // Keeps 40 characters before the match. For a match at 100, the excerpt starts at index 60.
    return "…" + body.substring(match - 40)
}
