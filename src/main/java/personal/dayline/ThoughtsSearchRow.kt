/*
 * Lays out the search bar as a single-line text field bound to the shared query state, next to a
 * calendar button. The field takes all the width the button leaves over. Its label comes from
 * ListSearchLabel, so it follows the selected list. The button opens the calendar through a
 * separate shared flag.
 */
package personal.dayline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager

@Suppress("LabelName")
internal class ThoughtsSearchRow(
    private val queryState: MutableState<String>,
    private val focus: FocusManager,
    private val calendarState: MutableState<Boolean>,
    private val listState: MutableState<ThoughtList>,
) {
    @Composable
    fun Content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = queryState.value,
                onValueChange = { queryState.value = it },
                singleLine = true,
                label = { ListSearchLabel(listState).Content() },
                modifier = Modifier.weight(1f),
            )
            CalendarButton(
                description = "Календарь мыслей",
                onClick = {
                    focus.clearFocus()
                    calendarState.value = true
                },
            )
        }
    }
}
