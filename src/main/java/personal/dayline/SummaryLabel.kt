package personal.dayline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Asks for a summary of the thoughts under the chosen tag.
 */
@Composable
fun RowScope.SummaryLabel() {
    Text("Сводка по тегу")
}
