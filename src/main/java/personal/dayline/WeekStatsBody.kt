/*
 * Shows one summary line for a week: the size of the thoughts collection and the ideas value from
 * WeekStats.
 */
package personal.dayline

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class WeekStatsBody(private val stats: WeekStats) {
    @Composable
    operator fun invoke(reportCard: ColumnScope) {
        Text("Полных записей: ${stats.thoughts.size} · идей: ${stats.ideas}")
    }
}
