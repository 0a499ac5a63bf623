/*
 * Renders the weekly weight lines: the weigh-in count, the first-to-last difference or a fallback
 * when weightDelta is null, and a trend only when weightRate is set.
 */
package personal.dayline

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun ColumnScope.WeekReportWeightLines(stats: WeekStats) {
    Text("Замеров: ${stats.weighIns.size}")
    Text(
        stats.weightDelta?.let { delta ->
            val sign = if (delta > 0) "+" else ""
            "Разница первого и последнего замера: $sign${fmt(delta)} кг"
        } ?: "Для сравнения нужны два замера."
    )
    stats.weightRate?.let { rate ->
        val sign = if (rate > 0) "+" else ""
        Text("Тренд: $sign${fmt(rate)} кг в неделю")
    }
}
