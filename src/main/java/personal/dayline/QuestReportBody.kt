/*
 * Renders one quest inside a report card: its title, then either controls or a status line, chosen
 * by the progress status string. The class's only outward effect is the changeQuest callback,
 * which the buttons call with the new status string. The caller decides what that callback
 * changes.
 */
package personal.dayline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class QuestReportBody(
    private val quest: Quest,
    private val progress: QuestProgress,
    private val changeQuest: (String) -> Unit,
) {
    /**
     * Any status other than the three strings matched below draws only the title, since the when
     * has no else branch.
     */
    @Composable
    operator fun invoke(reportCard: ColumnScope) {
        Text(
            text = quest.title,
            fontWeight = FontWeight.SemiBold,
        )
        // Offered quests can be accepted or declined; other states only show a status line.
        when (progress.status) {
            "offered" -> {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Button(
                        onClick = { changeQuest("accepted") },
                    ) {
                        Text("Принять")
                    }
                    TextButton(
                        onClick = { changeQuest("declined") },
                    ) {
                        Text("Отложить")
                    }
                }
            }
            "accepted" -> {
                // The deadline is the week value plus six days, so its seventh day, formatted with
                // reportDate.
                Text(
                    text = "Квест принят · до " + progress.week
                        .plusDays(6L)
                        .format(reportDate),
                )
            }
            "completed" -> {
                // A null completion value leaves the word alone, followed by nothing, instead of
                // failing.
                Text(
                    text = "Выполнено " + (progress.completed?.format(reportDate) ?: ""),
                    color = Color(0xFFFFDA76),
                )
            }
        }
    }
}
