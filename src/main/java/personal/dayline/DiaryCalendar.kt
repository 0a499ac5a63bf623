package personal.dayline

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

// Written out because the header needs the nominative ("Декабрь"), while "MMMM" gives "декабря".
private val monthNames = listOf(
    "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
    "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь",
)
private val weekdayInitials = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")

// Spoken dates take the genitive: "5 декабря 2026".
private val spokenDate = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru"))

// The palette has no gold, and the ring must not be mistaken for a Lime mark.
private val Gold = Color(0xFFFFC94D)

// Width of the week-mark column; the weekday row reserves it too so the columns line up.
private val WeekMarkWidth = 20.dp

/** The dialog corner of material3, a little rounder than the 24 dp cards. */
internal val CalendarShape = RoundedCornerShape(28.dp)

internal fun activityMarkLabel(mark: ActivityMark): String = when (mark) {
    // A rest day is the usual case and needs no words.
    ActivityMark.Rest -> ""
    ActivityMark.Regular -> "активный день"
    ActivityMark.High -> "высокий результат"
    ActivityMark.Pencil -> "второй день паузы"
    ActivityMark.Red -> "пауза продолжается"
}

/**
 * One set of words for days and weeks, from closest to the calorie and protein goals to farthest.
 * The bands differ: a day is High within 5%, Regular within 15%, Pencil within 25%; a week is
 * High within 3%, Regular 5%, Rest 7%, Pencil 10%.
 */
internal fun nutritionMarkLabel(mark: ActivityMark): String = when (mark) {
    ActivityMark.High -> "в цели"
    ActivityMark.Regular -> "близко к цели"
    // Only a week is Rest with data behind it; a Rest day has none, and callers blank it.
    ActivityMark.Rest -> "небольшое отклонение"
    ActivityMark.Pencil -> "заметное отклонение"
    ActivityMark.Red -> "сильное отклонение"
}

// Rest is transparent so it draws nothing; Pencil is an outline colour, the others fill.
private fun markColor(mark: ActivityMark): Color = when (mark) {
    ActivityMark.Rest -> Color.Transparent
    ActivityMark.Regular -> Lime.copy(alpha = 0.35f)
    ActivityMark.High -> Lime
    ActivityMark.Pencil -> Subtle
    ActivityMark.Red -> Gain
}

private fun Modifier.markShape(mark: ActivityMark): Modifier =
    if (mark == ActivityMark.Pencil) border(1.dp, markColor(mark), CircleShape)
    else background(markColor(mark), CircleShape)

@Composable
internal fun DiaryCalendar(
    month: YearMonth,
    today: LocalDate,
    onNavigateMonth: (Int) -> Unit,
    mark: (LocalDate) -> ActivityMark,
    onOpen: (LocalDate) -> Unit,
    weekMark: (LocalDate) -> ActivityMark? = CalendarNoOpDate,
    markLabel: (ActivityMark) -> String = calendarMarkLabel,
    gold: Set<LocalDate> = emptySet(),
) {
    val weeks = calendarDays(month)
        .map { CalendarCell(it, YearMonth.from(it) == month, it == today, mark(it), it in gold) }
        .chunked(7)
    // Asked once per row, since the legend needs them as well.
    val weekMarks = weeks.map { weekMark(it.first().date) }
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The arrow glyphs alone would be read out as symbols.
            TextButton({ onNavigateMonth(-1) }, Modifier.semantics { contentDescription = "Предыдущий месяц" }) {
                PreviousLabel()
            }
            Text(
                "${monthNames[month.monthValue - 1]} ${month.year}",
                Modifier.weight(1f),
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.SemiBold,
            )
            TextButton({ onNavigateMonth(1) }, Modifier.semantics { contentDescription = "Следующий месяц" }) {
                NextLabel()
            }
        }
        Row(Modifier.fillMaxWidth()) {
            weekdayInitials.forEach {
                Text(it, Modifier.weight(1f), color = Subtle, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.width(WeekMarkWidth))
        }
        weeks.forEachIndexed { index, week ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                week.forEach { cell ->
                    val label = markLabel(cell.mark)
                    val description = cell.date.format(spokenDate) + if (label.isBlank()) "" else ", $label"
                    Box(
                        Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            // Days of the neighbouring months stay tappable, only dimmed.
                            .alpha(if (cell.inMonth) 1f else 0.35f)
                            .clip(CircleShape)
                            .clickable { onOpen(cell.date) }
                            .semantics { contentDescription = description }
                            // The gaps are kept without the rings too, so every mark has one size.
                            .then(if (cell.gold) Modifier.border(2.dp, Gold, CircleShape) else Modifier)
                            .padding(3.dp)
                            .then(if (cell.today) Modifier.border(1.dp, TextColor, CircleShape) else Modifier)
                            .padding(2.dp)
                            .markShape(cell.mark),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "${cell.date.dayOfMonth}",
                            // Dark digits on the two strong fills, light ones elsewhere.
                            color = if (cell.mark == ActivityMark.High || cell.mark == ActivityMark.Red) CanvasColor else TextColor,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                Box(Modifier.width(WeekMarkWidth), contentAlignment = Alignment.Center) {
                    weekMarks[index]?.let { Box(Modifier.size(10.dp).markShape(it)) }
                }
            }
        }
        // Day marks of this month and the week marks shown beside it, in enum order.
        val seen = (weeks.flatten().filter { it.inMonth }.map { it.mark } + weekMarks.filterNotNull())
            .distinct()
            .sorted()
            .filter { markLabel(it).isNotBlank() }
        if (seen.isNotEmpty()) {
            Text(
                buildAnnotatedString {
                    seen.forEachIndexed { index, seenMark ->
                        if (index > 0) append("   ")
                        withStyle(SpanStyle(color = markColor(seenMark))) {
                            append(if (seenMark == ActivityMark.Pencil) "○ " else "● ")
                        }
                        append(markLabel(seenMark))
                    }
                },
                Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                color = Subtle,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
internal fun CalendarDialog(
    selectedDate: LocalDate,
    onDismiss: () -> Unit,
    markFor: (LocalDate) -> ActivityMark,
    onSelected: (LocalDate) -> Unit,
    weekMarkFor: (LocalDate) -> ActivityMark?,
    bottomNote: String?,
    markLabel: (ActivityMark) -> String,
) {
    // ISO text ("2026-12") survives rotation; the surface's arrows write the next month into it.
    val monthKey = rememberSaveable { mutableStateOf(YearMonth.from(selectedDate).toString()) }
    // The surface caps its own width at 440 dp, so the platform's narrower default is turned off.
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        CalendarDialogSurface(
            month = YearMonth.parse(monthKey.value),
            monthKey = monthKey,
            mark = markFor,
            onOpen = onSelected,
            // Rest draws nothing, which is what a week without a mark should show.
            weekMark = { weekMarkFor(it) ?: ActivityMark.Rest },
            label = markLabel,
            note = bottomNote,
            onClose = onDismiss,
        )
    }
}
