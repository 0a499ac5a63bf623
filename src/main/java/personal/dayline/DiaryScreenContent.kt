/*
 * Renders one day of the diary as a scrollable page and sends every user action back through
 * callbacks or shared state instead of changing data here. The day arrows call changeDay, while
 * the calendar, calculator and fasting actions only set the MutableState flags they are given.
 * Goal edits, sending and discarding uploads, and opening an entry all go through DiaryState. Food
 * entries are split into one card per element of the result's "items" array, and weight entries
 * get a single card.
 */
package personal.dayline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import org.json.JSONObject

/** Scrollable body of the diary: header, day navigation, daily totals, pending uploads and the day's entries. */
@Composable
internal fun DiaryScreenContent(
    state: DiaryState,
    day: LocalDate,
    onboardingCalculator: MutableState<Boolean>,
    dayEntries: List<Entry>,
    changeDay: (LocalDate) -> Unit,
    dayFormat: DateTimeFormatter,
    calendar: MutableState<Boolean>,
    dayTotals: List<Double>,
    calorieGoal: Double?,
    incomplete: List<Boolean>,
    fastMarked: Boolean,
    canMarkFast: Boolean,
    proteinGoal: Double?,
    entries: List<Entry>,
    confirmFasting: MutableState<LocalDate?>,
) {
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the scrolling column whatever height the outer column has left, so a
        // long day scrolls inside the page.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Дневник", modifier = Modifier.weight(1f), fontSize = 31.sp, fontWeight = FontWeight.SemiBold)
            }
            if (state.status.isNotBlank()) Text(state.status, color = Subtle, fontSize = 13.sp)
            WeightCard(state.entries)
            // The back arrow is always enabled, so any past day can be reached one step at a time.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { changeDay(day.minusDays(1)) }) { Text("←") }
                // Only the current date is shown as a word, and every other day uses dayFormat.
                Text(
                    if (day == LocalDate.now()) "Сегодня" else day.format(dayFormat),
                    modifier = Modifier.weight(1f),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium,
                )
                // The forward arrow is disabled on today itself, so navigation can never go past
                // today.
                TextButton(onClick = { changeDay(day.plusDays(1)) }, enabled = day.isBefore(LocalDate.now())) { Text("→") }
                CalendarButton("Календарь еды и веса") { calendar.value = true }
            }
            // The setup card only appears on today's page, so past days still show their totals
            // even when no goals are set.
            if (!hasNutritionGoals(state.factor, state.kcalGoal) && day == LocalDate.now()) {
                // Each callback changes one value and passes the other current settings back
                // unchanged, so setting the factor keeps kcalGoal and the reverse.
                NutritionSetupCard(
                    state.factor,
                    state.kcalGoal,
                    { state.settings(state.endpoint, state.token, it, state.kcalGoal) },
                    { state.settings(state.endpoint, state.token, state.factor, it) },
                    { onboardingCalculator.value = true },
                )
            } else {
                Card(shape = Round, colors = CardDefaults.cardColors(containerColor = CardColor)) {
                    Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Index 0 of dayTotals is calories and index 1 is protein, so the list needs
                        // at least two elements.
                        Metric("Сегодня", "${kcal(dayTotals[0])} ккал")
                        if (calorieGoal != null) {
                            // This value is not clamped, so going over the goal shows a negative
                            // number: a goal of 2000 and a total of 2150.4 give "-150".
                            Metric("До цели", "${kcal(calorieGoal - dayTotals[0])} ккал")
                            Metric("Цель", "${kcal(calorieGoal)} ккал")
                        }
                        Metric("Белки", "${kcal(dayTotals[1])} г")
                        // Unlike the calorie remainder, this one is clamped at zero: a goal of 100
                        // g and 120 g eaten show "0 г".
                        if (proteinGoal != null) Metric("До белка", "${kcal(maxOf(proteinGoal - dayTotals[1], 0.0))} г")
                        // If incomplete is empty, firstOrNull gives null and the warning is not
                        // shown.
                        if (incomplete.firstOrNull() == true) Text("День не завершён: не добавляйте другие показатели этого дня.", color = Subtle, fontSize = 13.sp)
                        if (fastMarked) Text("Голодание", color = Subtle, fontSize = 13.sp)
                        Row {
                            if (!fastMarked && canMarkFast) {
                                // The button does not mark the fast itself. It only stores the day
                                // in confirmFasting, and it is shown only while the day is
                                // unmarked and canMarkFast is true.
                                Button(onClick = { confirmFasting.value = day }, modifier = Modifier.weight(1f).height(42.dp)) { Text("Голод", maxLines = 1) }
                            }
                        }
                    }
                }
                Card(shape = Round, colors = CardDefaults.cardColors(containerColor = CardColor)) {
                    DiaryCardContent(dayTotals, calorieGoal, incomplete, fastMarked, canMarkFast, day, proteinGoal, entries, state, confirmFasting)
                }
            }
            // Only food and weight uploads are listed here, and pending items of any other kind
            // are left out of the diary.
            state.pending.filter { it.kind == "food" || it.kind == "weight" }.forEach { pending ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // An automatic upload reads as queued even if it also has a problem,
                        // because that check comes first.
                        val status = if (pending.automatic) "В очереди" else if (pending.problem != null) "Нужна проверка" else "Черновик"
                        Text("$status · ${pending.date.format(dayFormat)}", color = Subtle)
                        pending.problem?.let { Text(it, color = Subtle, fontSize = 12.sp) }
                    }
                    // Both buttons hand the pending item to DiaryState, which decides how to
                    // resend or drop it.
                    TextButton(onClick = { state.send(pending) }) { Text("↻") }
                    TextButton(onClick = { state.discard(pending) }) { Text("×") }
                }
            }
            dayEntries.forEach { entry ->
                val result = entry.result
                if (entry.kind == "weight") {
                    // Tapping a weight entry puts the whole entry into state.draft.
                    Card(onClick = { state.draft = entry }, shape = Round, colors = CardDefaults.cardColors(CardColor)) {
                        WeightEntryContent(result)
                    }
                } else {
                    // The position in "items" is passed along, so a tap opens that one food item
                    // inside its entry.
                    result.array("items").forEachIndexed { index, item ->
                        Card(onClick = { state.openFoodItem(entry, index) }, shape = Round, colors = CardDefaults.cardColors(CardColor)) {
                            FoodItemContent(item)
                        }
                    }
                }
                // A non-blank message is drawn once per entry, below all of that entry's cards.
                result.string("message").takeIf { it.isNotBlank() }?.let { Text(it, color = Subtle, fontSize = 14.sp) }
            }
        }
    }
}

@Composable
private fun Metric(label: String, value: String) {
    // The label takes all the free width, which pushes the value to the right edge.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = Subtle, fontSize = 15.sp)
        Text(value, fontSize = 19.sp, fontWeight = FontWeight.Medium)
    }
}

// Whole numbers read better in the day's summary; a missing value shows a dash.
private fun kcal(value: Double?): String = value?.roundToInt()?.toString() ?: "—"

@Composable
private fun WeightEntryContent(result: JSONObject) {
    Row(Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Вес", Modifier.weight(1f), color = Subtle)
        Text("${fmt(result.number("weight_kg"))} кг", fontSize = 19.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun FoodItemContent(item: JSONObject) {
    Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(item.string("name"), Modifier.weight(1f), fontWeight = FontWeight.Medium)
            // An estimated energy is marked, since it was derived rather than read.
            Text((if (item.optBoolean("estimated")) "≈" else "") + "${fmt(item.number("energy_portion"))} ккал")
        }
        // When "amount" is missing the prefix is an empty string, so the nutrient line starts
        // straight away.
        val amount = item.number("amount")?.let { "${fmt(it)} ${item.string("unit")} · " }.orEmpty()
        // The first element of MetricLabels and of metrics is dropped. The rest are paired by
        // position, and zip stops at the shorter list. Each pair reads the item's
        // "<metric>_portion" field.
        Text(amount + MetricLabels.drop(1).zip(metrics.drop(1)).joinToString(" · ") { (label, metric) -> "$label ${fmt(item.number("${metric}_portion"))}" }, color = Subtle, fontSize = 13.sp)
    }
}

