/*
 * Renders the weekly food lines: entry days out of a fixed seven, plus calorie and protein
 * averages.
 */
package personal.dayline

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun ColumnScope.WeekReportFoodLines(stats: WeekStats) {
    Text("Дней с записями: ${stats.foodDays.size} из 7")
    // Guarded because average() of an empty list returns NaN.
    if (stats.kcalDays.isNotEmpty()) {
        Text("В среднем записано ${fmt(stats.kcalDays.average())} ккал в день")
    }
    if (stats.proteinDays.isNotEmpty()) {
        Text("Белок в среднем: ${fmt(stats.proteinDays.average())} г")
    }
}
