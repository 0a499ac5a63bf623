/*
 * Renders the weekly workout lines, comparing counts and active days with an earlier week, and
 * adds minutes, steps and a record note only when there is data for them.
 */
package personal.dayline

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun ColumnScope.WeekReportWorkoutLines(stats: WeekStats, earlierStats: WeekStats) {
    Text("Тренировки: ${stats.workouts.size} · было ${earlierStats.workouts.size}")
    Text("Активные дни: ${stats.workoutDays} · было ${earlierStats.workoutDays}")
    if (stats.workoutMinutes > 0) {
        Text("Записано ${fmt(stats.workoutMinutes)} мин тренировок")
    }
    if (stats.stepDays.isNotEmpty()) {
        Text("Шагов: ${stats.stepTotal.stepText()} · данные за ${stats.stepDays.size} дн.")
    }
    // Both weeks go in together; the note shows when any returned value is on or after
    // stats.start.
    if (workoutHighDays(earlierStats.workouts + stats.workouts).any { it >= stats.start }) {
        Text("Есть результат лучше, чем на предыдущей неделе.")
    }
}
