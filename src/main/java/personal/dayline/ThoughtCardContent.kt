/*
 * Renders one thought as a card column: a date-and-badge header, a title and a body snippet, each
 * with matches of the search needle highlighted by highlightThought. The three styled strings are
 * cached with remember keyed on the thought and the needle, so highlighting reruns only when
 * either changes. The body goes through thoughtSnippet first, and the header is built from the
 * entry date and a badge chosen from the thought.
 */
package personal.dayline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.format.DateTimeFormatter

@Suppress("LabelName")
internal class ThoughtCardContent(
    private val thought: Thought,
    private val needle: String,
    private val dateFormat: DateTimeFormatter,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A thought with a card id shows its tags joined by a middle dot; otherwise a summary
            // entry gets the summary label and every other kind gets the full-entry label.
            val badge = when {
                thought.cardId != null -> thought.tags.joinToString(" · ")
                thought.entry.kind == "summary" -> "Сводка"
                else -> "Полная запись"
            }
            val headerText = remember(thought, needle) {
                // A blank badge, such as a card with no tags, drops the separator, so the header
                // is just the formatted date.
                val headerPrefix = thought.entry.date.format(dateFormat) + if (badge.isBlank()) "" else " · $badge"
                highlightThought(headerPrefix, needle)
            }
            val titleText = remember(thought, needle) {
                highlightThought(thought.title, needle)
            }
            val bodyText = remember(thought, needle) {
                // Only the excerpt returned by thoughtSnippet is highlighted, not the whole body.
                highlightThought(thoughtSnippet(thought.body, needle), needle)
            }

            Text(
                text = headerText,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
            Text(
                text = titleText,
                fontWeight = FontWeight.SemiBold,
            )
            // The snippet is capped at three lines and ends with an ellipsis when it runs longer.
            Text(
                text = bodyText,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
