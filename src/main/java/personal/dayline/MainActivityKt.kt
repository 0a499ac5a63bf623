package personal.dayline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.time.LocalDate

private val Subtle = Color(0xFF9BB2A6)

// Thoughts are always captured for today; every other capture uses the selected date.
private fun openCapture(state: DiaryState, selectedDate: MutableState<LocalDate?>, type: String) {
    // This is logged before the date is resolved, so the tap is recorded even when opening the
    // capture fails.
    CaptureDiagnostics.append(state.activity, "Нажата кнопка $type")
    val activity = state.activity
    val date = if (type == "thought") LocalDate.now() else selectedDate.value
    // Non-thought captures require a date to be selected first. A null selectedDate throws here,
    // so nothing opens.
    activity.openCapture(type, date!!)
}

@Composable
fun PageActions(content: @Composable RowScope.() -> Unit) {
    HorizontalDivider(color = Subtle.copy(alpha = 0.16f))
    // Top alignment keeps actions of unequal height lined up along their upper edge.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
        content = content,
    )
}
