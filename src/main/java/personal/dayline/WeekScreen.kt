/*
 * Builds the weekly report flow in Compose. rememberWeekCenter creates a WeekCenter per diary,
 * loads the quest catalog off the main thread, runs a steps loop while the screen is resumed, and
 * refreshes the center after a short pause whenever entries, steps, catalog, quest status or the
 * clock tick change. WeekReportDialog computes stats for a chosen week and the week before,
 * matches saved or pending report texts, and hands them with that center's quest data to
 * WeekSlides inside a dimmed full-screen dialog. reportFlight gives the path of a released card,
 * and the remaining composables draw report cards and celebration particles.
 */
package personal.dayline

import android.view.WindowManager
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Day without a leading zero plus an abbreviated month name, using the Russian locale.
 */
internal val reportDate = DateTimeFormatter.ofPattern("d MMM", Locale.forLanguageTag("ru"))

@Composable
fun rememberWeekCenter(diary: DiaryState, reading: StepsReading): WeekCenter {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Keyed by diary, so a new DiaryState gets a fresh WeekCenter instead of reusing the old one's
    // state.
    val center = remember(diary) { WeekCenter(diary) }
    // The state object goes to the steps loop, while reading it through tick makes its value a key
    // of the refresh effect below.
    val tickState = remember { mutableStateOf(LocalDateTime.now()) }
    val tick by tickState
    // Runs once per center; the loader is invoked with this coroutine scope on the IO dispatcher
    // and its result becomes the catalog.
    LaunchedEffect(center) { center.catalog = withContext(Dispatchers.IO) { WeekQuestsLoader(context)(this) } }
    LaunchedEffect(owner, diary.initialized, reading.refreshCount) {
        // Before the diary is initialized no loop starts; a later change of initialized relaunches
        // this effect.
        if (!diary.initialized) return@LaunchedEffect
        // The block starts each time the lifecycle reaches RESUMED and is cancelled when it falls
        // below, so the loop pauses with the screen.
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            WeekCenterStepsLoop(center, tickState, reading, diary)(this)
        }
    }
    LaunchedEffect(diary.entries, diary.nutritionProfiles, diary.initialized, center.steps, center.catalog, center.progress?.status, tick) {
        if (!diary.initialized) return@LaunchedEffect
        // Any key change cancels the waiting effect, so a burst of changes within 250 ms ends in a
        // single refresh with the latest tick.
        delay(250)
        center.refresh(tick)
    }
    return center
}

@Composable
fun WeekReportDialog(diary: DiaryState, center: WeekCenter, archive: Boolean = false, close: () -> Unit) {
    var selectedWeek by remember { mutableStateOf(latestClosedWeek()) }
    var celebrate by remember { mutableStateOf(false) }
    // Recomputed on each composition; the later action is offered only while the selected week is
    // before it.
    val latest = latestClosedWeek()
    val week = selectedWeek
    val stats = remember(week, diary.entries, center.steps) { weekStats(diary.entries, center.steps, week) }
    // Stats for the preceding week, passed to the slides for comparison.
    val previous = remember(week, diary.entries, center.steps) { weekStats(diary.entries, center.steps, week.minusWeeks(1)) }
    val scope = rememberCoroutineScope()
    val reports = remember(stats, diary.entries, diary.pending) {
        listOf("week_food", "week_thoughts", "week_workout").associateWith { kind ->
            val id = stats.reportId(kind)
            // The exact report id wins. Otherwise the last saved entry of that kind for the week
            // is used; entries come newest first.
            val saved = diary.entries.firstOrNull { it.id == id }?.result?.string("text")
                ?: diary.entries.firstOrNull { it.kind == kind && it.date == week }?.result?.string("text")
            // A pending item counts if it has the same id or the same kind and week.
            val pending = diary.pending.firstOrNull { it.id == id || (it.kind == kind && it.date == week) }
            // The third argument is true only when stats produced an id for this kind.
            ReportText(saved, pending, id != null)
        }
    }
    LaunchedEffect(week) {
        diary.requestWeek(week)
        // Each week change requests that week's data and sets celebrate from whatever
        // markReportSeen returns for it.
        celebrate = center.markReportSeen(week)
    }
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        val view = LocalView.current
        // Null if the view's parent does not provide a window, in which case no dimming is
        // applied.
        val window = (view.parent as? DialogWindowProvider)?.window
        // Runs after every successful composition, so the dim flag and the 0.7 amount are
        // reapplied each time.
        SideEffect {
            window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window?.setDimAmount(0.7f)
        }
        WeekSlides(
            stats = stats,
            earlierStats = previous,
            reports = reports,
            quest = center.catalog.find { it.id == center.progress?.id },
            progress = center.progress.takeIf { week == latest },
            celebrate = celebrate,
            earlier = { selectedWeek = selectedWeek.minusWeeks(1) },
            later = if (selectedWeek < latest) { { selectedWeek = selectedWeek.plusWeeks(1) } } else null,
            retry = diary::send,
            changeQuest = { status -> center.progress?.let { current -> scope.launch { updateQuestStatus(center, current, status) } } },
            close = close,
            archive = archive,
            regenerate = if (archive) { { diary.refreshWeek(selectedWeek) } } else null,
        )
    }
}

@Composable
fun WeekSlides(
    stats: WeekStats,
    earlierStats: WeekStats,
    reports: Map<String, ReportText>,
    quest: Quest?,
    progress: QuestProgress?,
    celebrate: Boolean,
    earlier: () -> Unit,
    later: (() -> Unit)?,
    retry: (Pending) -> Unit,
    changeQuest: (String) -> Unit,
    close: () -> Unit,
    initialPage: Int = 0,
    fixedFrame: Float? = null,
    archive: Boolean = false,
    regenerate: (() -> Unit)? = null,
) {
    // Saveable, so the open page survives recreation; it starts at initialPage.
    val page = rememberSaveable { mutableIntStateOf(initialPage) }
    val drag = remember { mutableStateOf(Offset.Zero) }
    // Null while no release offset has been recorded; together with drag and phase this is state
    // shared with WeekSlideCard.
    val released = remember { mutableStateOf<Offset?>(null) }
    val phase = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // Inclusive last day of the week, six days after its start.
    val end = stats.start.plusDays(6)
    // 56 dp in pixels, handed to the card as its dismissal distance.
    val dismissDistance = with(LocalDensity.current) { 56.dp.toPx() }

    BoxWithConstraints(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing), Alignment.Center) {
        // Week navigation shows only for an archived report, opened from settings.
        WeekSlideCard(
            phase, dismissDistance, scope, page, close, released, drag, stats, end, archive, earlier, later,
            celebrate, fixedFrame, reports, retry, quest, progress, earlierStats, changeQuest, regenerate,
        )
    }
}

// Path of a released card: sideways for horizontal swipes, a short lift and then a drop for vertical ones.
fun reportFlight(start: Offset, gesture: Offset, width: Float, height: Float, phase: Float): Offset {
    // Ties count as horizontal, so an exact diagonal flies sideways.
    val horizontal = abs(gesture.x) >= abs(gesture.y)
    // Minus one flies left, plus one right, zero keeps a vertical flight in place on x.
    val side = if (horizontal) (if (gesture.x < 0f) -1f else 1f) else 0f
    // Only upward swipes lift: sin peaks at phase 0.5, giving -0.32 of the height, and returns to
    // zero at phase 1.
    val raise = if (!horizontal && gesture.y < 0f) -height * 0.32f * sin(PI.toFloat() * phase) else 0f
    // For an upward swipe at phase 0.5 the drop is 0.305 of the height, so the card sits 0.015
    // above its start; a downward swipe at phase 1 has fallen 1.44 heights and an upward one 1.22.
    val drop = height * (1.22f * phase * phase + (if (!horizontal && gesture.y >= 0f) 0.22f * phase else 0f))
    // A horizontal swipe at phase 1 has moved 1.24 widths sideways and 1.22 heights down.
    return start + Offset(side * width * 1.24f * phase, raise + drop)
}

@Composable
internal fun ReportCard(title: String, body: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
            body()
        }
    }
}

@Composable
internal fun ReportComment(title: String, report: ReportText?, retry: (Pending) -> Unit) {
    ReportCard(title) {
        // Saved text wins; otherwise the message depends first on whether the week had input and
        // then on whether the pending item reported a problem.
        Text(
            report?.text ?: when {
                report?.hasInput != true -> "За эту неделю пока мало записей."
                report.pending?.problem != null -> "Текст не удалось получить."
                else -> "Текст появится после обработки на ПК."
            },
        )
        // The retry button appears only for a pending item that carries a problem, and it resends
        // that exact item.
        report?.pending?.takeIf { it.problem != null }?.let { failed ->
            TextButton(onClick = { retry(failed) }) { RetryAction() }
        }
    }
}

@Composable
fun DayCelebration(title: String, detail: String, close: () -> Unit, fixedFrame: Float? = null) {
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { CloseAction() } },
        title = { Text(title) },
        text = {
            Box(Modifier.fillMaxWidth().height(116.dp), contentAlignment = Alignment.Center) {
                Text(detail)
                // Drawn after the text, so the particles lie over it and fill the same 116 dp box.
                CelebrationParticles(Modifier.matchParentSize(), fixedFrame)
            }
        },
    )
}

@Composable
fun CelebrationParticles(modifier: Modifier, fixedFrame: Float? = null) {
    val phase = remember { Animatable(0f) }
    // Particles take these colours in turn by index.
    val colors = listOf(Color(0xFFFFD577), Lime, Color(0xFFE99D72), Color(0xFFE7EFD9))
    val particles = remember {
        // A fixed seed gives the same layout every time: 32 particles, each with five values from
        // zero up to one.
        val random = Random(31)
        List(32) { List(5) { random.nextFloat() } }
    }
    // With fixedFrame set nothing animates and that value is drawn as a still frame.
    LaunchedEffect(fixedFrame) { if (fixedFrame == null) phase.animateTo(1f, tween(1450)) }
    Canvas(modifier) {
        val value = fixedFrame ?: phase.value
        // Once the animation reaches one the canvas stays empty.
        if (value >= 1f) return@Canvas
        particles.forEachIndexed { index, item ->
            val x = size.width * (0.12f + item[0] * 0.76f)
            // Each particle starts between 10 and 47 percent of the height and falls 10 to 44
            // percent more; with both values at 0.5 and phase 0.5, y is 0.42 of the height.
            val y = size.height * (0.10f + item[1] * 0.37f + value * (0.10f + item[2] * 0.34f))
            val alpha = 0.8f * (1f - value)
            // Each streak leans left or right by up to 5.5 dp, drops 4 dp, and is 2 to 4 dp thick.
            drawLine(colors[index % colors.size].copy(alpha = alpha), Offset(x, y), Offset(x + (item[3] - 0.5f) * 11.dp.toPx(), y + 4.dp.toPx()), (2f + item[4] * 2f).dp.toPx(), cap = StrokeCap.Round)
        }
    }
}
