/*
 * Renders the body of one day's diary card: a calorie block, an optional fasting-day control, a
 * row of per-metric gram totals, and protein progress against a goal. The dayTotals and incomplete
 * lists are read by slot, where slot 0 holds calories and slot 1 holds protein, so both lists must
 * share that order with MetricLabels. Undoing a fast calls state directly, while marking one only
 * stores the day in confirmFasting, leaving the confirmation to whoever observes it.
 */
package personal.dayline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

@Composable
internal fun DiaryCardContent(
    dayTotals: List<Double?>,
    calorieGoal: Double?,
    incomplete: List<Boolean>,
    fastMarked: Boolean,
    canMarkFast: Boolean,
    day: LocalDate,
    proteinGoal: Double?,
    entries: List<Entry>,
    state: DiaryState,
    confirmFasting: MutableState<LocalDate?>,
) {
    Column(
        modifier = Modifier.padding(17.dp),
        verticalArrangement = Arrangement.spacedBy(13.dp),
    ) {
        // Slot 0 may be null; the incomplete flag for the same slot is passed along as adding.
        CalorieBlock(calories = dayTotals[0], target = calorieGoal, adding = incomplete[0])
        // The else branch only runs when the day is not marked. Its button appears only for a goal
        // of exactly 0.0, so a null goal never shows it.
        if (fastMarked && canMarkFast) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("↓ День завершён · 0 ккал", color = Lime, modifier = Modifier.weight(1f))
                TextButton(onClick = { state.unmarkFastingDay(day) }) {
                    Text("↺ Отменить", color = Subtle, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        } else if (calorieGoal == 0.0 && canMarkFast) {
            // Marking happens elsewhere. This only records the day awaiting confirmation.
            TextButton(onClick = { confirmFasting.value = day }) {
                Text("✓ Завершить день натощак", color = Lime, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
        HorizontalDivider(color = Subtle.copy(alpha = 0.2f))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // The calorie metric is dropped because CalorieBlock shows it above, so index + 1
            // realigns each label with its slot in dayTotals and incomplete. The first remaining
            // label reads dayTotals[1].
            MetricLabels.drop(1).forEachIndexed { index, label ->
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Text(label, color = Subtle, fontSize = 13.sp)
                    Text("${diaryScreenTotalLabel(dayTotals, incomplete, index + 1)} г", fontSize = 19.sp)
                }
            }
        }
        // Days with no protein total count as 0. The weekly target is seven daily goals, so a goal
        // of 100 gives 700. The weekly sum is recomputed only when entries or day change.
        if (proteinGoal != null) {
            // Protein eaten over the seven days ending with the shown day.
            val weekProtein = remember(entries, day) { (0L..6L).sumOf { totals(entries, day.minusDays(it))[1] ?: 0.0 } }
            ProteinProgress("Сегодня", dayTotals[1] ?: 0.0, proteinGoal)
            ProteinProgress("За 7 дней", weekProtein, proteinGoal * 7)
        }
    }
}
