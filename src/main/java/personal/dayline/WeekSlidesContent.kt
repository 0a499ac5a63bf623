/*
 * Renders a four-page weekly report card that the user pages through with a button or a drag.
 * WeekSlideCard sizes the card and moves it with a graphics-layer translation: it follows the drag
 * offset, or after release a flight path driven by phase. It then hands all state to
 * WeekSlidesContent. The content shows a header with the date range and optional week arrows, the
 * page chosen by page.intValue, and a footer whose button calls advance. advance and the drag
 * handler share released, drag and phase; a non-null released marks a flight in progress, and
 * nothing else can advance the page until the flight resets it.
 */
package personal.dayline

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity

/**
 * Holds no state of its own: paging and flight state come from the caller, so the card, its drag
 * handler and the footer button all read and write the same values.
 */
@Composable
internal fun WeekSlidesContent(
    stats: WeekStats,
    end: LocalDate,
    showWeekNavigation: Boolean,
    earlier: () -> Unit,
    later: (() -> Unit)?,
    close: () -> Unit,
    celebrate: Boolean,
    celebrationFrame: Float?,
    page: MutableIntState,
    reports: Map<String, ReportText>,
    retry: (Pending) -> Unit,
    quest: Quest?,
    progress: QuestProgress?,
    earlierStats: WeekStats,
    changeQuest: (String) -> Unit,
    refresh: (() -> Unit)?,
    scope: CoroutineScope,
    phase: Animatable<Float, AnimationVector1D>,
    released: MutableState<Offset?>,
    drag: MutableState<Offset>,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stats.start.format(reportDate) + " — " + end.format(reportDate),
                Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
            // The back arrow is always enabled when shown; the forward arrow is disabled whenever
            // later is null.
            if (showWeekNavigation) {
                TextButton(earlier, Modifier.width(32.dp), contentPadding = PaddingValues(0.dp)) { Text("‹") }
                TextButton(
                    onClick = { later?.invoke() },
                    modifier = Modifier.width(32.dp),
                    enabled = later != null,
                    contentPadding = PaddingValues(0.dp),
                ) { Text("›") }
            }
            TextButton(close) { Text("✕") }
        }
        // weight(1f) gives the page body all the height left between header and footer, so the
        // footer stays on screen even when a page is long.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // A fresh group per page, so each page starts with its own scroll state
            key(page.intValue) {
                // The title page never scrolls; pages 1 to 3 scroll inside the body, each with the
                // fresh scroll state created under the key above.
                val scroll = if (page.intValue == 0) Modifier else Modifier.verticalScroll(rememberScrollState())
                Column(
                    Modifier.fillMaxWidth().then(scroll).padding(vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Page 0 is the title, 1 food, 2 workout; page 3, or any other value, falls to
                    // the summary.
                    when (page.intValue) {
                        0 -> {
                            Icon(
                                painterResource(R.drawable.dayline_trophy),
                                null,
                                Modifier.size(72.dp).align(Alignment.CenterHorizontally),
                                tint = Color.Unspecified,
                            )
                            Text(
                                "Итоги недели",
                                Modifier.align(Alignment.CenterHorizontally),
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.headlineMedium,
                            )
                            Text(
                                "Еда, движение и то, о чём ты думал",
                                Modifier.align(Alignment.CenterHorizontally),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        1 -> FoodSection(reports, stats, retry)
                        2 -> WorkoutSection(reports, stats, earlierStats, quest, progress, retry, changeQuest)
                        else -> SummarySection(reports, stats, retry)
                    }
                }
            }
            // Particles overlay only the title page and only while celebrate is true;
            // matchParentSize fits them to the body without changing how the body is measured.
            if (page.intValue == 0 && celebrate) {
                CelebrationParticles(Modifier.matchParentSize(), celebrationFrame)
            }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The total of 4 matches the when branches above and the page limit in advance; for
            // example, page 2 shows "3 / 4".
            Text(
                "${page.intValue + 1} / 4",
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (refresh != null) {
                TextButton(refresh) { Text("↻") }
            }
            // Disabled while a flight runs (released is non-null). Offset(-1, 0) is passed as the
            // release direction, the same role a drag release would fill.
            Button(
                onClick = { advance(scope, released, phase, close, page, drag, Offset(-1f, 0f)) },
                enabled = released.value == null,
            ) {
                // The last page reads "Готово" because advance calls close there instead of
                // turning the page.
                Text(if (page.intValue < 3) "Дальше" else "Готово")
            }
        }
    }
}

@Composable
private fun ColumnScope.FoodSection(reports: Map<String, ReportText>, stats: WeekStats, retry: (Pending) -> Unit) {
    Text("Еда и вес", style = MaterialTheme.typography.headlineMedium)
    ReportComment("Наблюдения по питанию и весу", reports["week_food"], retry)
    ReportCard("Записи питания") { WeekReportFoodLines(stats) }
    ReportCard("Вес") { WeekReportWeightLines(stats) }
}

@Composable
private fun ColumnScope.WorkoutSection(
    reports: Map<String, ReportText>,
    stats: WeekStats,
    previous: WeekStats,
    quest: Quest?,
    progress: QuestProgress?,
    retry: (Pending) -> Unit,
    changeQuest: (String) -> Unit,
) {
    Text("Активность", style = MaterialTheme.typography.headlineMedium)
    ReportComment("Наблюдения по тренировкам", reports["week_workout"], retry)
    ReportCard("По сравнению с прошлой неделей") { WeekReportWorkoutLines(stats, previous) }
    // The quest card needs both quest and progress, and is hidden when the status is "declined".
    if (quest != null && progress != null && progress.status != "declined") {
        // QuestReportBody is called and its result invoked with this ColumnScope; WeekStatsBody is
        // used the same way below.
        ReportCard("Квест на эту неделю") { QuestReportBody(quest, progress, changeQuest)(this) }
    }
}

@Composable
private fun ColumnScope.SummarySection(reports: Map<String, ReportText>, stats: WeekStats, retry: (Pending) -> Unit) {
    Text("Мысли", style = MaterialTheme.typography.headlineMedium)
    ReportComment("Мысль в продолжение", reports["week_thoughts"], retry)
    ReportCard("Дневник за неделю") { WeekStatsBody(stats)(this) }
}

/**
 * Runs one page turn: it marks the flight, animates phase to 1 over 460 ms, then turns the page or
 * finishes. It then clears drag and released before snapping phase back to 0. With released
 * already null, the card is placed by drag, now zero, so the new page appears centred. If phase
 * were reset while released was still set, the card would be drawn from the flight path at phase 0
 * instead.
 */
internal fun advance(
    scope: CoroutineScope,
    released: MutableState<Offset?>,
    slide: Animatable<Float, AnimationVector1D>,
    finish: () -> Unit,
    page: MutableIntState,
    drag: MutableState<Offset>,
    direction: Offset,
) {
    // A second tap or drag during a flight is ignored, so each flight turns at most one page.
    if (released.value != null) return
    released.value = direction
    scope.launch {
        slide.animateTo(1f, tween(460, easing = FastOutSlowInEasing))
        // From page 3 or beyond this path calls finish and leaves page unchanged, so it never
        // pushes page past 3.
        if (page.intValue >= 3) finish() else page.intValue += 1
        drag.value = Offset.Zero
        released.value = null
        slide.snapTo(0f)
    }
}

/** The week slide card: follows the drag, flies off along its release path, and hosts the slides. */
@Composable
internal fun BoxWithConstraintsScope.WeekSlideCard(
    phase: Animatable<Float, AnimationVector1D>,
    threshold: Float,
    scope: CoroutineScope,
    page: MutableIntState,
    close: () -> Unit,
    released: MutableState<Offset?>,
    drag: MutableState<Offset>,
    stats: WeekStats,
    end: LocalDate,
    showWeekNavigation: Boolean,
    earlier: () -> Unit,
    later: (() -> Unit)?,
    celebrate: Boolean,
    celebrationFrame: Float?,
    reports: Map<String, ReportText>,
    retry: (Pending) -> Unit,
    quest: Quest?,
    progress: QuestProgress?,
    earlierStats: WeekStats,
    changeQuest: (String) -> Unit,
    refresh: (() -> Unit)?,
) {
    // The box constraints are converted to pixels because the flight path and the rotation are
    // both worked out in pixels.
    val density = LocalDensity.current
    val screenW = with(density) { maxWidth.toPx() }
    val screenH = with(density) { maxHeight.toPx() }
    // Follows the finger while dragging; once released, the card follows its flight path driven by phase.
    val translation: GraphicsLayerScope.() -> Unit = remember(screenW, screenH, phase) {
        {
            val base = released.value?.let { reportFlight(drag.value, it, screenW, screenH, phase.value) }
                ?: drag.value
            translationX = base.x
            translationY = base.y
            // Tilt grows with horizontal offset. For example, with screenW 1000 px and x 500 px
            // the tilt is 5.5°. The ±16° clamp is reached past about 1.45 screen widths.
            rotationZ = (base.x / screenW * 11f).coerceIn(-16f, 16f)
        }
    }
    Surface(
        modifier = Modifier
            .widthIn(max = 440.dp)
            .fillMaxWidth(0.9f)
            .heightIn(max = maxHeight * 0.85f)
            .graphicsLayer(translation)
            // A long enough drag turns to the next slide, as "Дальше" does.
            .pointerInput(page.intValue, weekSlidesDrag(threshold, drag, scope, released, phase, close, page)),
        shape = RoundedCornerShape(26.dp),
        color = Color(0xFF24352F),
        contentColor = TextColor,
        shadowElevation = 12.dp,
    ) {
        // Every argument is passed through unchanged, so the content and this card act on the same
        // paging and flight state.
        WeekSlidesContent(
            stats, end, showWeekNavigation, earlier, later, close, celebrate, celebrationFrame, page,
            reports, retry, quest, progress, earlierStats, changeQuest, refresh, scope, phase, released, drag,
        )
    }
}
