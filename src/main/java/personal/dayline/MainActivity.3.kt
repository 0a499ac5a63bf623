package personal.dayline

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberOverscrollEffect
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

private val CanvasColor = Color(0xFF101A18)

@Composable
private fun DiaryPager(state: DiaryState, updates: DiaryUpdates) {
    // Three pages centred on today: page index block shows today + (block - 1) days, so 0 is
    // yesterday, 1 today and 2 tomorrow.
    val pager = rememberPagerState(initialPage = 1, pageCount = { 3 })
    val scope = rememberCoroutineScope()
    val steps = rememberStepsReading(true)
    val week = rememberWeekCenter(state, steps)
    val metrics = remember(state.activity) { PagerMetrics(state.activity) }
    // Each PagerMetrics is installed once and uninstalled when the activity changes or the pager
    // leaves composition, so only the current one stays installed.
    DisposableEffect(metrics) {
        metrics.install()
        onDispose { metrics.uninstall() }
    }

    LaunchedEffect(pager) {
        snapshotFlow { pager.isScrollInProgress to pager.settledPage }.collect { (scrolling, page) ->
            metrics.onPagerChanged(scrolling, page)
        }
    }

    var today by rememberSaveable { mutableStateOf(LocalDate.now()) }
    var settingsOpen by rememberSaveable { mutableStateOf(false) }
    var previewOpen by rememberSaveable { mutableStateOf(false) }
    var weekReport by rememberSaveable { mutableStateOf(false) }
    var reportFromSettings by rememberSaveable { mutableStateOf(false) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val resumed by lifecycle.currentStateAsState()
    // Recomputed on every lifecycle state change, so a week that closes while the app is in the
    // background is picked up on return.
    val closedWeek = remember(resumed) { latestClosedWeek() }
    // Whether the last closed week has any entries or steps worth a report.
    val closedWeekHasData = remember(state.entries, week.steps, closedWeek) {
        // The week is the half-open range [closedWeek, closedWeek + 7). Week-report entries are
        // excluded so that a report alone does not count as data.
        val nextWeek = closedWeek.plusDays(7)
        state.entries.any { it.date >= closedWeek && it.date < nextWeek && !isWeekReport(it.kind) } ||
            week.steps.keys.any { it >= closedWeek && it < nextWeek }
    }

    // Offers the weekly report once the app is resumed, idle and no dialog is open.
    LaunchedEffect(resumed, closedWeek, state.initialized, closedWeekHasData, settingsOpen, previewOpen) {
        // weekReport is not a key; it is read only when the effect starts, so an open report
        // suppresses a new offer.
        if (resumed != Lifecycle.State.RESUMED || !state.initialized || !closedWeekHasData ||
            settingsOpen || previewOpen || weekReport
        ) return@LaunchedEffect
        // Opening a dialog changes a key and cancels this wait, so the offer waits for a second
        // with nothing opened and then for scrolling to stop.
        delay(1_000)
        snapshotFlow { pager.isScrollInProgress }.first { !it }
        // Rechecked after the wait because capture or drafting may have started meanwhile.
        if (!week.hasSeenReport(closedWeek!!) && !state.activity.hasCaptureOpen() && state.draft == null) {
            reportFromSettings = false
            weekReport = true
        }
    }

    // Rerun whenever the endpoint or token changes.
    LaunchedEffect(state.endpoint, state.token) {
        updates.check()
    }

    Surface(color = CanvasColor) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val hourHeight = hourHeight(maxHeight)
            VerticalPager(
                state = pager,
                beyondViewportPageCount = 1,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    top = maxHeight / 3,
                    bottom = maxHeight / 3 + 48.dp
                ),
                pageSpacing = 0.dp,
                pageSize = PageSize.Fixed(hourHeight),
                overscrollEffect = rememberOverscrollEffect(),
                key = { block ->
                    today.plusDays((block - 1).toLong()).toString()
                }
            ) { block ->
                val date = today.plusDays((block - 1).toLong())
                DayTimeline(
                    date = date,
                    entries = state.entries,
                    selectedEntryId = week.selectedEntryId,
                    selectedRequestId = week.selectionRequestId,
                    dayData = week.days[date].orEmpty(),
                    hourHeight = hourHeight,
                    inputBlocked = week.hasCelebration ||
                        settingsOpen,
                    onCreate = { hour -> state.createText(date, hour) },
                    onEdit = state::editText,
                    onAttach = state::attachMedia,
                    onDelete = state::delete,
                    onStepsBucket = state::ingestStepBucket,
                    onStepBan = week.toggleStepBan
                )
            }

            TimelineHeader(
                onDateSelected = { selected ->
                    val days = ChronoUnit.DAYS.between(today, selected).toInt()
                    scope.launch { pager.animateScrollToPage(1 + days) }
                },
                onOpenSettings = { settingsOpen = true }
            )
        }
    }

    if (settingsOpen) Settings(
        state,
        updates,
        {
            settingsOpen = false
            previewOpen = true
        },
        if (state.entries.any { isWeekReport(it.kind) }) {
            {
                settingsOpen = false
                reportFromSettings = true
                weekReport = true
            }
        } else null
    ) { settingsOpen = false }
    // Closing the preview returns to settings, the screen it was opened from.
    if (previewOpen) CalendarPreviewDialog { previewOpen = false; settingsOpen = true }
    if (weekReport) {
        WeekReportDialog(state, week, reportFromSettings) {
            weekReport = false
            // A report opened from settings returns there; an automatic one does not.
            if (reportFromSettings) settingsOpen = true
        }
    }
    // Celebrations show only with no dialog open, and newGold takes precedence over dayAward.
    if (!weekReport && !settingsOpen && !previewOpen) {
        week.newGold?.let {
            DayCelebration("Квест выполнен!", "Золотая отметка в календаре активности.", week::clearGold)
        } ?: week.dayAward?.let {
            DayCelebration("Идеальный день!", "Еда, движение и мысли — всё сошлось.", week::clearDayAward)
        }
    }
}
