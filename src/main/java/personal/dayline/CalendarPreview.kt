/*
 * Shows a full-screen calendar preview built only from fixed sample data around December 2026. It
 * has three tabs, and each tab gives DiaryCalendar its own per-day mark function. CalendarButton
 * and CalendarPreviewDialog are the entry points. CalendarPreview keeps the tab, pause scenario,
 * shown month and selected day in saveable state, and any change of tab, month or scenario clears
 * the selected day. The week and label lambdas read tab only when DiaryCalendar calls them.
 */
package personal.dayline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import java.time.LocalDate
import java.time.YearMonth

private val previewMonth = YearMonth.of(2026, 12)
/**
 * Week index 0 of nutritionSample starts one week before this date, so the five sample weeks run
 * from November 30 to January 3. Each day's calories are 1800 × (100 + deviation) / 100: for
 * example, −30 gives 1260.0 kcal. Days outside that span have no entry in the map.
 */
private val previewBegins = previewMonth.atDay(7)

// One list per week, starting the week before previewBegins: daily calorie deviation in percent from 1800 kcal.
private val nutritionSample = listOf(
    listOf(4, 4, 4, 4, 4, 4, 4),
    listOf(-30, 18, -10, 22, 0, -12, 12),
    listOf(14, 14, 14, 14, 14, 14, 14),
    listOf(6, 6, 6, 6, 6, 6, 6),
    listOf(9, 9, 9, 9, 9, 9, 9),
).flatMapIndexed { index, values ->
    values.mapIndexed { i, value ->
        previewBegins.plusWeeks(index - 1L).plusDays(i.toLong()) to NutritionDay(1800.0 * (100 + value) / 100, 110.0, 1800.0, 110.0)
    }
}.toMap()

@Composable
fun CalendarButton(description: String, onClick: () -> Unit) = IconButton(onClick) {
    Icon(painterResource(R.drawable.dayline_calendar), description, tint = MaterialTheme.colorScheme.primary)
}

/**
 * With usePlatformDefaultWidth = false the Surface fills the whole screen instead of the platform
 * dialog width. The close callback serves both as the dismiss request and as the action of the
 * preview's own close button.
 */
@Composable
fun CalendarPreviewDialog(close: () -> Unit) = Dialog(close, DialogProperties(usePlatformDefaultWidth = false)) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { CalendarPreview(close) }
}

// Every sample lives in previewMonth, so switching tabs also brings the grid back to it.
@Composable
private fun CalendarTabs(tab: Int, onTab: (Int) -> Unit, onMonth: (String) -> Unit) {
    // Tab indices 0, 1 and 2 must match the tab checks in CalendarPreview: nutrition, activity,
    // thoughts.
    listOf("Питание", "Активность", "Мысли").forEachIndexed { index, title ->
        Tab(
            selected = tab == index,
            onClick = { onTab(index); onMonth(previewMonth.toString()) },
            text = { Text(title) },
        )
    }
}

@Composable
fun CalendarPreview(close: () -> Unit) {
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var scenario by rememberSaveable { mutableIntStateOf(0) }
    // Month and selected day are stored as ISO strings, and a null selectedIso means no day is
    // chosen.
    var monthValue by rememberSaveable { mutableStateOf(previewMonth.toString()) }
    var selectedIso by rememberSaveable { mutableStateOf<String?>(null) }
    val month = YearMonth.parse(monthValue)
    // Scenarios 2 and 3 share the same moment and differ only in resumed.
    val pauseAt = when (scenario) {
        0 -> previewBegins.plusDays(1).atTime(8, 0)
        1 -> previewBegins.plusDays(1).atTime(19, 0)
        2 -> previewBegins.plusDays(2).atTime(8, 0)
        else -> previewBegins.plusDays(2).atTime(8, 0)
    }
    val pauseDay = pauseAt.toLocalDate()
    // Only scenario 3 treats the pause day as resumed. That set goes to pauseMark and also makes
    // events show Regular on that day when the pause mark does not land there.
    val resumed = if (scenario == 3) setOf(pauseDay) else emptySet()
    val activity = pauseMark(pauseAt, previewBegins, resumed)
    val nutrition = remember { { day: LocalDate -> nutritionDayMark(nutritionSample[day], true) } }
    // Keyed on the scenario-derived values so switching chips rebuilds the marks. The nutrition
    // and thoughts lambdas depend on nothing and are built once.
    val events = remember(activity, resumed) {
        {
            // The mark from pauseMark wins only on its own day. Otherwise, in scenario 0, December
            // 6 shows High and every other day shows Rest.
            day: LocalDate ->
            activity?.takeIf { it.day == day }?.mark ?: when {
                day in resumed -> ActivityMark.Regular
                day == previewBegins.minusDays(1) -> ActivityMark.High
                else -> ActivityMark.Rest
            }
        }
    }
    // Matches on day of month only, so every month shown marks its 3rd, 5th and 8th.
    val thoughts = remember { { day: LocalDate -> when (day.dayOfMonth) { 3 -> ActivityMark.Regular; 5 -> ActivityMark.High; 8 -> ActivityMark.Red; else -> ActivityMark.Rest } } }
    val mark = if (tab == 0) nutrition else if (tab == 1) events else thoughts
    // Remembered without keys, yet it still follows tab, because tab is a delegated state read
    // each time the lambda runs. It yields a week summary over start and the six following days on
    // the nutrition tab only.
    val week = remember { { start: LocalDate -> if (tab == 0) nutritionWeek((0L..6L).map { nutritionSample[start.plusDays(it)] }) else null } }
    // Rest always maps to an empty label. Other marks are worded per tab, and tab is read when
    // DiaryCalendar asks for a label.
    val detail = remember { {
        mark: ActivityMark ->
        if (mark == ActivityMark.Rest) "" else when (tab) {
            0 -> nutritionMarkLabel(mark)
            1 -> when (mark) { ActivityMark.Pencil -> "второй день паузы"; ActivityMark.Red -> "пауза продолжается"; ActivityMark.High -> "высокий результат"; else -> "активный день" }
            else -> when (mark) { ActivityMark.High -> "есть запись и идеи"; ActivityMark.Regular -> "есть полная запись"; else -> "пауза в записях" }
        }
    } }
    // Insets are applied before scrolling, so content scrolls inside the safe drawing area while
    // the 16 dp padding scrolls with it.
    Column(
        Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Предпросмотр календарей", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            TextButton(close) { Text("Закрыть") }
        }
        Text("Пример данных", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Both callbacks clear the selected day, because a day picked on one tab or month may not
        // match the next one.
        TabRow(selectedTabIndex = tab) { CalendarTabs(tab, { tab = it; selectedIso = null }, { monthValue = it; selectedIso = null }) }
        if (tab == 1) {
            // The four labels form two rows of two chips. The index is rowNumber × 2 +
            // columnNumber, so row 1, column 0 gives scenario 2.
            listOf("Второй день, 08:00", "Второй день, 19:00", "Третий день", "Тренировка записана").chunked(2).forEachIndexed { rowNumber, labels -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                labels.forEachIndexed { columnNumber, label ->
                    val index = rowNumber * 2 + columnNumber
                    FilterChip(
                        selected = scenario == index,
                        onClick = { scenario = index; selectedIso = null },
                        label = { Text(label) },
                    )
                }
            } }
        }
        // The month callback adds an offset to the shown month: −1 from December 2026 gives
        // November 2026.
        DiaryCalendar(
            month,
            if (tab == 1) pauseDay else previewMonth.atDay(5),
            { monthValue = month.plusMonths(it.toLong()).toString(); selectedIso = null },
            mark,
            { selectedIso = it.toString() },
            weekMark = week,
            markLabel = detail,
        )
        // December 14–20 is sample week index 2, where every day has a +14 deviation.
        if (tab == 0) Text("14–20 декабря: каждый день +14%. Дни бледно-салатовые, итог недели красный.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        if (tab == 2) Text("3 декабря — полная запись. 5 декабря — запись с идеями. 8 декабря — пауза.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // Only the nutrition tab prints details, and only for days that have a sample entry.
        selectedIso?.let { iso ->
            val date = LocalDate.parse(iso)
            if (tab == 0) nutritionSample[date]?.let { Text("${date.dayOfMonth}.${date.monthValue} · ${fmt(it.calories)} ккал · ${fmt(it.protein)} г белка") }
        }
    }
}
