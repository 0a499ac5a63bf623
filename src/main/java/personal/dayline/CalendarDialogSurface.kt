/*
 * Shows the diary calendar in a width-capped, scrollable dialog surface with an optional note and
 * a Close button. Month navigation never changes month itself: it writes the target YearMonth
 * string to monthKey, so whoever owns monthKey must turn that string back into month for the
 * calendar to move. The mark, week-mark, label and open callbacks pass to DiaryCalendar unchanged.
 */
package personal.dayline

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.YearMonth

@Composable
internal fun CalendarDialogSurface(
    month: YearMonth,
    monthKey: MutableState<String>,
    mark: (LocalDate) -> ActivityMark,
    onOpen: (LocalDate) -> Unit,
    weekMark: (LocalDate) -> ActivityMark,
    label: (ActivityMark) -> String,
    note: String?,
    onClose: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .padding(16.dp)
            .widthIn(max = 440.dp)
            .fillMaxWidth()
            .testTag("calendar-dialog"),
        shape = CalendarShape,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        // Scrolling keeps the Close button reachable when the calendar and note are taller than
        // the dialog.
        Column(Modifier.padding(8.dp).verticalScroll(rememberScrollState())) {
            DiaryCalendar(
                month = month,
                today = LocalDate.now(),
                onNavigateMonth = remember(monthKey, month) {
                    { delta ->
                        val shown = month.plusMonths(delta.toLong())
                        // The lambda is remembered on monthKey and month, so the offset applies to
                        // the month currently shown. For example, a delta of -1 from a shown March
                        // stores the February key in YearMonth ISO form.
                        monthKey.value = shown.toString()
                    }
                },
                mark = mark,
                onOpen = onOpen,
                weekMark = weekMark,
                markLabel = label,
            )
            // A null note adds no row.
            if (note != null) {
                Text(
                    text = note,
                    Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            TextButton(onClose, Modifier.align(Alignment.End)) {
                Text(text = "Close")
            }
        }
    }
}
