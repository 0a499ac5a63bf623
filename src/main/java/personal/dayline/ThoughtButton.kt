/*
 * Renders a full-width filled button that opens capture for the selected day with kind "thought".
 * It uses the same openCapture call as the food and weight buttons.
 */
package personal.dayline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate

@Composable
internal fun RowScope.ThoughtButton(state: DiaryState, day: MutableState<LocalDate>) {
    // Keyed on state and day, so the click lambda is reused across recompositions and rebuilt when
    // either changes.
    val onThoughtClick = remember(state, day) { { openCapture(state, day, "thought") } }
    // fillMaxWidth spans the row, and heightIn keeps the button at least 52dp tall.
    Button(onClick = onThoughtClick, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) {
        Icon(Icons.Outlined.Mic, contentDescription = null)
        Text("Мысль")
    }
}
