/*
 * Renders one day's thoughts as a height-capped scrolling column, with an ideas section first and
 * then a full-entries section, each thought shown as a clickable card. Clicking any card writes
 * that thought's id into the shared opened state, leaving the caller to react to it. The two
 * private composables only lay out each card's text.
 */
package personal.dayline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun thoughtsPageDayContent(
    daySessions: List<Thought>,
    dayIdeas: List<Thought>,
    opened: MutableState<String?>,
) {
    // The 440 dp height cap makes the column scroll inside its own remembered scroll state instead
    // of growing.
    Column(
        Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()),
        Arrangement.spacedBy(9.dp),
    ) {
        // The empty message checks only sessions, so it appears above the ideas list even when
        // ideas are present.
        if (daySessions.isEmpty()) {
            Text("Записей за этот день пока нет")
        }
        if (dayIdeas.isNotEmpty()) {
            Text("Идеи", fontWeight = FontWeight.SemiBold)
            dayIdeas.forEach { thought ->
                Card({ opened.value = thought.id }, Modifier.fillMaxWidth()) {
                    IdeaCardContent(thought)
                }
            }
        }
        if (daySessions.isNotEmpty()) {
            Text("Полные записи", fontWeight = FontWeight.SemiBold)
            daySessions.forEach { thought ->
                Card({ opened.value = thought.id }, Modifier.fillMaxWidth()) {
                    SessionCardContent(thought)
                }
            }
        }
    }
}

@Composable
private fun IdeaCardContent(idea: Thought) {
    Column(Modifier.padding(12.dp), Arrangement.spacedBy(4.dp)) {
        Text(idea.title, fontWeight = FontWeight.SemiBold)
        // Idea bodies are clipped at three lines with an ellipsis, session bodies at four.
        Text(idea.body, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 3, overflow = TextOverflow.Ellipsis)
        // Tags are joined with spaces and each gets a # prefix, so [work, plan] gives "#work
        // #plan".
        if (idea.tags.isNotEmpty()) Text(idea.tags.joinToString(" ") { "#$it" }, color = MaterialTheme.colorScheme.primary)
    }
}

@Composable
private fun SessionCardContent(session: Thought) {
    Column(Modifier.padding(12.dp), Arrangement.spacedBy(4.dp)) {
        // Blank titles, including whitespace-only ones, fall back to a placeholder label.
        Text(session.title.ifBlank { "Без заголовка" }, fontWeight = FontWeight.SemiBold)
        Text(session.body, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 4, overflow = TextOverflow.Ellipsis)
    }
}

