/*
 * Draws one lazy-list entry as a full-width clickable card: the thought at the index is rendered
 * by ThoughtCardContent with the shared search needle and date format, and a click runs an
 * OpenThoughtAction tied to the shared opened state.
 */
package personal.dayline

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.time.format.DateTimeFormatter

internal class ThoughtItemContent(
    private val items: List<Thought>,
    private val opened: MutableState<String?>,
    private val needle: String,
    private val dateFormat: DateTimeFormatter,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within the list's bounds, or List.get throws.
        val thought = items[index]
        // Keyed on the state holder and thought, so the click handler survives recompositions and
        // is rebuilt only when either changes.
        val openDetail = remember(opened, thought) { OpenThoughtAction(thought, opened) }
        Card(
            onClick = openDetail,
            modifier = Modifier.fillMaxWidth(),
        ) {
            ThoughtCardContent(
                thought = thought,
                needle = needle,
                dateFormat = dateFormat,
            ).run { Content() }
        }
    }
}
