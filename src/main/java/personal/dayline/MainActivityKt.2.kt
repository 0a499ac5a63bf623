package personal.dayline

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

private val CanvasColor = Color(0xFF101A18)

@Composable
private fun DiaryScreen(
    state: DiaryState,
    selectedDate: LocalDate,
    onDateSelected: (LocalDate) -> Unit
) {
    val showCalendar = rememberSaveable { mutableStateOf(false) }
    // Plain remember, so a pending fasting confirmation is dropped when the activity is recreated,
    // unlike the two saveable dialog flags.
    val selectedFasting = remember { mutableStateOf<LocalDate?>(null) }
    val showCalorieGoal = rememberSaveable { mutableStateOf(false) }
    val today = LocalDate.now()
    val draft = state.draft
    val activeJob = state.activeJob
    val dayTotals = remember(state.entries, selectedDate) { totals(state.entries, selectedDate) }
    val foodEntries = remember(state.entries, selectedDate) {
        state.entries.filter { it.date == selectedDate && (it.kind == "food" || it.kind == "weight") }
    }
    val foodItems = remember(foodEntries) {
        foodEntries.filter { it.kind == "food" }.flatMap { it.result.array("items") }
    }
    // One flag per metric, true when any food item lacks that metric's portion. With no items,
    // every flag is false.
    val gramsMissing = remember(foodItems) {
        metrics.map { metric -> foodItems.any { it.number("${metric}_portion") == null } }
    }

    val selectedProteinWeight = remember(state.entries, selectedDate) { proteinWeight(state.entries, selectedDate) }
    // Takes the last profile in list order that starts on or before the selected date. With none,
    // both targets stay null; with weight 80 and factor 1.5 the protein target is 120.
    val profile = state.nutritionProfiles.lastOrNull { !it.from.isAfter(selectedDate) }
    // Цель по белку: вес из дневника, умноженный на коэффициент профиля; только положительная.
    val proteinTarget = profile?.factor
        ?.let { factor -> selectedProteinWeight?.times(factor) }
        ?.takeIf { it > 0.0 }
    val target = profile?.calories

    val selectedFastedWholeDay = remember(state.entries, selectedDate) {
        state.entries.any { it.date == selectedDate && it.kind == "fast" }
    }
    // Здесь важны только реально учтенные продукты.
    val hasTrackedFoodForSelected = foodItems.any { it.number("energy_portion") != 0.0 }
    // Only past days can be marked as fasted. An item with no energy_portion counts as tracked,
    // since null is not 0.0, and a pending food job also blocks the prompt.
    val canPromptWholeDayFasting = selectedDate.isBefore(today) &&
        !hasTrackedFoodForSelected &&
        state.pending.none { it.date == selectedDate && it.kind == "food" }

    val ruShort = remember { DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("ru")) }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = CanvasColor
    ) {
        DiaryContent(
            state,
            selectedDate,
            showCalorieGoal,
            foodEntries,
            onDateSelected,
            ruShort,
            showCalendar,
            dayTotals,
            target,
            gramsMissing,
            selectedFastedWholeDay,
            canPromptWholeDayFasting,
            proteinTarget,
            state.entries,
            selectedFasting
        )
    }

    if (showCalorieGoal.value) {
        CalorieGoalDialog(
            state,
            {
                // Keeps the current endpoint, token and factor, and replaces only the calorie
                // goal.
                state.settings(state.endpoint, state.token, state.factor, it)
                showCalorieGoal.value = false
            },
            { showCalorieGoal.value = false }
        )
    }

    selectedFasting.value?.let { selected ->
        AlertDialog(
            onDismissRequest = { selectedFasting.value = null },
            confirmButton = {
                TextButton(onClick = { state.markFastingDay(selected); selectedFasting.value = null }) {
                    Text("Отметить")
                }
            },
            dismissButton = {
                TextButton(onClick = { selectedFasting.value = null }) { Text("Отмена") }
            },
            title = { Text("Фиксация нулевого дня") },
            text = { Text("Подтверди, что ${selected.format(ruShort)} за весь день было 0 ккал.") }
        )
    }


    if (showCalendar.value) {
        // Remembered inside the branch, so the cache is discarded when the calendar closes and
        // rebuilt when it reopens.
        val nutritionByDay = remember(state.entries, state.nutritionProfiles) {
            nutritionDays(state.entries, state.nutritionProfiles)
        }
        val selectedWeek = stepWeekStart(selectedDate)
        val selectedWeekEnd = selectedWeek.plusDays(6)
        // A week mark exists only once its last day is before today. Days with no data enter as
        // null.
        val selectedWeekMark = if (selectedWeekEnd.isBefore(today))
            nutritionWeek((0..6).map { nutritionByDay[selectedWeek.plusDays(it.toLong())] })
        else null
        val calendarBottomNote = if (!selectedWeekEnd.isBefore(today)) {
            "Итог этой недели появится после воскресенья."
        } else if (selectedWeekMark == null) {
            "Для итога выбранной недели недостаточно данных."
        } else {
            "Итог выбранной недели: ${nutritionMarkLabel(selectedWeekMark)}."
        }

        fun nutritionMark(day: LocalDate) = nutritionDayMark(nutritionByDay[day], day.isBefore(today))

        CalendarDialog(
            selectedDate = selectedDate,
            onDismiss = { showCalendar.value = false },
            markFor = { nutritionMark(it) },
            onSelected = {
                // Пищевой дневник редактирует только текущий/прошлый день.
                if (!it.isAfter(today)) {
                    onDateSelected(it)
                    // A future date leaves the dialog open and the selection unchanged.
                    showCalendar.value = false
                }
            },
            weekMarkFor = { weekStart ->
                val end = weekStart.plusDays(6)
                if (end.isBefore(today)) nutritionWeek((0..6).map { nutritionByDay[weekStart.plusDays(it.toLong())] }) else null
            },
            bottomNote = calendarBottomNote,
            markLabel = { mark -> if (mark == ActivityMark.Rest) "" else nutritionMarkLabel(mark) }
        )
    }

    draft?.let { Review(state, it, activeJob) }
}
