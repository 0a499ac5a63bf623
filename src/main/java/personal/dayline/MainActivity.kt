/*
 * Runs the diary app. The activity colors the window, creates the shared DiaryState and
 * DiaryUpdates, and renders a three-page pager in Compose. It opens at most one capture window at
 * a time and owns the camera, microphone, photo and install-permission launchers, passing their
 * results to that window. The window's kind, date and draft are saved across recreation and
 * reopened afterwards. The pager layers settings, calendar preview, week report and celebration
 * dialogs through saveable flags. Settings keeps its edits in drafts until Save, Test, pairing or
 * the calorie-goal dialog commits them.
 */
package personal.dayline

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.LocalDate
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Surface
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
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import kotlinx.coroutines.flow.first
import android.content.ClipData
import android.content.ClipboardManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableIntStateOf
import com.journeyapps.barcodescanner.ScanContract
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanIntentResult
import java.net.URI
import org.json.JSONObject
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.HorizontalDivider
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.clipRect
import kotlin.math.abs
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.ui.text.input.KeyboardType
import com.journeyapps.barcodescanner.ScanOptions

/**
 * At most one capture window exists at a time. captureWindow is the only target for permission and
 * photo results, and results that arrive while it is null are dropped by the safe calls.
 */
class MainActivity : ComponentActivity() {
    private var captureWindow: CaptureWindow? = null
    private lateinit var diary: DiaryState
    private lateinit var updates: DiaryUpdates
    /**
     * A single recorder for the activity's lifetime, shared with every capture window it opens and
     * stopped in onStop.
     */
    private val recorder = VoiceRecorder()

    /**
     * The launchers are field initializers because the Activity Result API needs registration
     * before the activity reaches STARTED. This one returns no useful data, so its result only
     * notifies updates.
     */
    private val installPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        updates.onInstallPermissionResult()
    }
    /**
     * TakePicture reports only whether the camera app wrote to the Uri passed in
     * launchCapturePhoto.
     */
    private val photoResult = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        captureWindow?.photoTaken(success)
    }
    /**
     * Both permission results go to the open window. requestCaptureCamera and
     * requestCaptureMicrophone skip the system prompt when access is already granted.
     */
    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        captureWindow?.cameraAccess(granted)
    }
    private val microphonePermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        captureWindow?.microphoneAccess(granted)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Diagnostics are installed before the first line is appended.
        CaptureDiagnostics.install(this)
        CaptureDiagnostics.append(
            this,
            if (savedInstanceState == null) "Экран создан" else "Экран восстановлен"
        )
        // Content draws edge to edge behind the system bars, and both bars take the canvas color.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = CanvasColor.toArgb()
        window.navigationBarColor = CanvasColor.toArgb()
        // diary is created before updates and setContent, because both take it.
        diary = DiaryState(this)
        observeDiarySync(this, diary)
        // The lambda lets DiaryUpdates start the install-permission screen through this activity's
        // launcher.
        updates = DiaryUpdates(this, diary) { installPermission.launch(it) }
        setContent {
            DaylineTheme {
                DiaryPager(diary, updates)
            }
        }
        // Reopens a capture window that was open before recreation, using the kind, ISO date and
        // draft bundle written by onSaveInstanceState. Nothing reopens unless both kind and date
        // were saved.
        val capturedKind = savedInstanceState?.getString("capture_kind")
        val capturedDate = savedInstanceState?.getString("capture_date")
        if (savedInstanceState != null && capturedKind != null && capturedDate != null) {
            showCapture(capturedKind, LocalDate.parse(capturedDate), savedInstanceState.getBundle("capture_window"))
        }
    }

    /**
     * Posts to the decor view's queue, so the window is built on the UI thread after the current
     * call returns rather than inside it.
     */
    fun openCapture(kind: String, date: LocalDate) {
        window.decorView.post { showCapture(kind, date, null) }
    }

    fun hasCaptureOpen(): Boolean = captureWindow != null

    /**
     * A second window is refused, and so is any window on a finishing or destroyed activity. The
     * identity check in the dismiss listener keeps a late dismissal of an older dialog from
     * clearing a newer one.
     */
    private fun showCapture(kind: String, date: LocalDate, savedWindow: Bundle?) {
        if (captureWindow != null || isFinishing || isDestroyed) return
        val dialog = CaptureWindow(diary, recorder, kind, date, savedWindow)
        captureWindow = dialog
        dialog.setOnDismissListener {
            if (captureWindow === dialog) captureWindow = null
            CaptureDiagnostics.append(this, "Окно $kind закрыто")
        }
        dialog.showPanel()
        CaptureDiagnostics.append(this, "Открыто окно $kind")
    }

    /**
     * If permission is already granted, the window is told directly. Otherwise the system prompt
     * runs and its answer reaches cameraAccess through cameraPermission.
     */
    internal fun requestCaptureCamera() {
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            captureWindow?.cameraAccess(true)
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    internal fun requestCaptureMicrophone() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            captureWindow?.microphoneAccess(true)
        } else {
            microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    /**
     * The caller supplies the Uri for the camera app to write into, and the outcome arrives in
     * photoResult.
     */
    internal fun launchCapturePhoto(uri: Uri) {
        photoResult.launch(uri)
    }

    /**
     * Written before super, so the bundle carries the window's kind, date and draft under the
     * three keys that onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        captureWindow?.let { dialog ->
            outState.putString("capture_kind", dialog.kind)
            outState.putString("capture_date", dialog.date.toString())
            outState.putBundle("capture_window", dialog.saveDraft())
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Each resume re-checks for updates and reloads the diary. The delayed sync runs in
     * lifecycleScope, so it is cancelled if the activity is destroyed within the 700 ms.
     */
    override fun onResume() {
        super.onResume()
        if (::updates.isInitialized) updates.check()
        if (::diary.isInitialized) {
            diary.refresh()
            // Sync shortly after resuming when an endpoint is configured
            lifecycleScope.launch {
                delay(700)
                if (diary.endpoint.isNotBlank()) scheduleDiarySync(this@MainActivity, true)
            }
        }
    }

    /**
     * Any recording in progress is stopped whenever the activity stops.
     */
    override fun onStop() {
        CaptureDiagnostics.append(this, "Экран остановлен")
        recorder.stop()
        super.onStop()
    }

    /**
     * Dismissing here keeps the dialog from outliving the activity. On a configuration change the
     * window saved in onSaveInstanceState is reopened by the next onCreate.
     */
    override fun onDestroy() {
        captureWindow?.dismiss()
        super.onDestroy()
    }
}

// The palette, the corner shape, the metric labels and the theme wrapper that applies them.

internal val CanvasColor = Color(0xFF101A18)
internal val CardColor = Color(0xFF1C2B27)
internal val TextColor = Color(0xFFE6F0DF)
internal val Subtle = Color(0xFF9BB2A6)
internal val Lime = Color(0xFFC9EF80)
/**
 * Used for a weight gain in WeightCard, where Lime marks a loss.
 */
internal val Gain = Color(0xFFFF978A)
internal val Round = RoundedCornerShape(24.dp)
/**
 * Four labels in the order calories, protein, fat, carbohydrates.
 */
internal val MetricLabels = listOf("Калории", "Белки", "Жиры", "Углеводы")

/**
 * Maps the palette onto a dark Material 3 scheme. Lime is primary, the card color serves as both
 * surface and surfaceVariant, and Subtle is the secondary text color.
 */
@Composable
fun DaylineTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Lime,
            onPrimary = CanvasColor,
            background = CanvasColor,
            onBackground = TextColor,
            surface = CardColor,
            onSurface = TextColor,
            surfaceVariant = CardColor,
            onSurfaceVariant = Subtle
        ),
        content = content
    )
}

/**
 * Owns the screen-level dialog flags, all saveable so an open dialog survives rotation. Settings,
 * preview and week report replace one another. Closing the preview, or a report opened from
 * settings, reopens settings.
 */
@Composable
private fun DiaryPager(state: DiaryState, updates: DiaryUpdates) {
    // The three tabs: activity, food and weight, thoughts; the app opens on food and weight.
    val pager = rememberPagerState(initialPage = 1, pageCount = { 3 })
    val scope = rememberCoroutineScope()
    val steps = rememberStepsReading(true)
    val week = rememberWeekCenter(state, steps)
    // PagerMetrics is rebuilt only if the activity instance changes. The effect installs each
    // instance and returns a disposable bound to it.
    val metrics = remember(state.activity) { PagerMetrics(state.activity) }
    DisposableEffect(metrics) {
        metrics.install()
        PagerMetricsDisposable(metrics)
    }

    LaunchedEffect(pager) {
        // Each change in either scroll state or settled page emits one pair to the collector.
        snapshotFlow { pager.isScrollInProgress to pager.settledPage }.collect(PagerMotionCollector(metrics))
    }

    // The selected day for the food page, kept across recreation.
    val day = rememberSaveable { mutableStateOf(LocalDate.now()) }
    val settingsState = rememberSaveable { mutableStateOf(false) }
    var settingsOpen by settingsState
    var previewOpen by rememberSaveable { mutableStateOf(false) }
    var weekReport by rememberSaveable { mutableStateOf(false) }
    var reportFromSettings by rememberSaveable { mutableStateOf(false) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val resumed by lifecycle.currentStateAsState()
    // Keyed on the lifecycle state, so coming back to the app after a week boundary picks up the
    // new closed week.
    val closedWeek = remember(resumed) { latestClosedWeek() }
    // Whether the last closed week has any entries or steps worth a report.
    val closedWeekHasData = remember(state.entries, week.steps, closedWeek) {
        // The range is half-open: if closedWeek is day d, it covers days d through d+6. Entries of
        // week-report kinds do not count as data.
        val nextWeek = closedWeek.plusDays(7)
        state.entries.any { it.date >= closedWeek && it.date < nextWeek && !isWeekReport(it.kind) } ||
            week.steps.keys.any { it >= closedWeek && it < nextWeek }
    }

    // Offers the weekly report once the app is resumed, idle and no dialog is open.
    LaunchedEffect(resumed, closedWeek, state.initialized, closedWeekHasData, settingsOpen, previewOpen) {
        if (resumed != Lifecycle.State.RESUMED || !state.initialized || !closedWeekHasData ||
            settingsOpen || previewOpen || weekReport
        ) return@LaunchedEffect
        // The one-second pause and the wait for the pager to stop scrolling keep the report from
        // appearing mid-swipe. If any key changes meanwhile, the effect restarts and the wait
        // begins again.
        delay(1_000)
        snapshotFlow { pager.isScrollInProgress }.first { !it }
        // These conditions are checked only after the wait, since a capture window or a draft may
        // have appeared during it.
        if (!week.hasSeenReport(closedWeek) && !state.activity.hasCaptureOpen() && state.draft == null) {
            reportFromSettings = false
            weekReport = true
        }
    }

    // Any change of endpoint or token triggers an update check, in addition to the one in
    // onResume.
    LaunchedEffect(state.endpoint, state.token) {
        updates.check()
    }

    Surface(color = CanvasColor) {
        DiaryPagerContent(pager, settingsState, scope, updates, state, steps, week, day).Content()
    }

    // The week-report callback is passed only while at least one week-report entry exists, so the
    // settings button that opens it appears only then.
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
    // Closing the preview returns to settings, where it was opened from.
    if (previewOpen) CalendarPreviewDialog { previewOpen = false; settingsOpen = true }
    if (weekReport) {
        // reportFromSettings decides whether closing the report reopens settings.
        WeekReportDialog(state, week, reportFromSettings) {
            weekReport = false
            if (reportFromSettings) settingsOpen = true
        }
    }
    // Celebrations wait until no dialog is open. A new gold mark takes priority, and the
    // perfect-day award shows only when newGold is null.
    if (!weekReport && !settingsOpen && !previewOpen) {
        week.newGold?.let {
            DayCelebration("Квест выполнен!", "Золотая отметка в календаре активности.", week::clearGold)
        } ?: week.dayAward?.let {
            DayCelebration("Идеальный день!", "Еда, движение и мысли — всё сошлось.", week::clearDayAward)
        }
    }
}

/**
 * Edits stay in local drafts until Save, Test, a successful pairing or the calorie-goal dialog
 * commits all four values through state.settings. Dismissing the dialog discards them.
 */
@Composable
private fun Settings(
    state: DiaryState,
    updates: DiaryUpdates,
    showPreview: () -> Unit,
    showWeek: (() -> Unit)?,
    onClose: () -> Unit
) {
    // Drafts are seeded from state once and are lost on rotation, unlike the saveable flags below.
    // The settings body writes them through their state objects.
    val urlState = remember { mutableStateOf(state.endpoint) }
    var url by urlState
    val tokenState = remember { mutableStateOf(state.token) }
    var token by tokenState
    val factorState = remember { mutableStateOf(state.factor) }
    var factor by factorState

    val kcalGoalState = remember { mutableStateOf(state.kcalGoal) }
    var kcalGoal by kcalGoalState
    // Set by the Calculator button in the settings body, which receives this state as its
    // calculator flag, and watched below to open the calorie-goal dialog.
    val showCalorieGoalState = rememberSaveable { mutableStateOf(false) }
    var showCalorieGoal by showCalorieGoalState
    // Whether the typed calorie field shows; survives rotation and is handed to the settings body.
    val manualCalories = rememberSaveable { mutableStateOf(false) }

    // True while a scanned pairing is being processed. It disables Save, Test and the scan button.
    val pairingState = remember { mutableStateOf(false) }
    var pairing by pairingState
    val pairErrorState = remember { mutableStateOf("") }
    var pairError by pairErrorState
    // The chosen tab, kept across rotation; handed to the settings body.
    val section = rememberSaveable { mutableIntStateOf(0) }
    // Diagnostic text offered for copying in its own dialog; cleared when that dialog closes.
    val pairDiagState = remember { mutableStateOf<String?>(null) }
    var pairDiag by pairDiagState
    // The first action of the pair backs up the diary and the second restores it, matching the two
    // buttons they are wired to.
    val backup = rememberDiaryBackup(state)
    // Hand each scanned QR payload to the pairing flow; on success the fields take the paired
    // values and the dialog closes, on failure the error is shown.
    val qrLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val payload = result.contents ?: return@rememberLauncherForActivityResult
        pairError = ""
        pairing = true
        state.foldScannedPairing(payload,
            onSuccess = {
                url = state.endpoint
                token = state.token
                factor = state.factor
                kcalGoal = state.kcalGoal
                pairing = false
                onClose()
            },
            onError = { message ->
                pairError = message
                pairing = false
            })
    }

    AlertDialog(
        onDismissRequest = onClose,
        // Saves and closes; disabled while a QR pairing is in flight.
        confirmButton = {
            TextButton(onClick = {
                state.settings(url, token, factor, kcalGoal)
                onClose()
            }, enabled = !pairing) { Text("Save") }
        },
        // Saves, checks the connection and closes.
        dismissButton = {
            TextButton(onClick = {
                state.settings(url, token, factor, kcalGoal)
                state.verifyConnection()
                onClose()
            }, enabled = !pairing) { Text("Test") }
        },
        title = { Text("Settings") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // These lines show the drafts rather than the saved values, so edits appear here
                // before saving.
                ConnectionLines(state, token, url)
                // The arguments map kcalGoalState to the body's calories, showCalorieGoalState to
                // its calculator flag and pairDiagState to its diagnostic text.
                SettingsBody(pairingState, updates, backup, showPreview, showWeek, qrLauncher, section, pairErrorState, pairDiagState, state, factorState, kcalGoalState, showCalorieGoalState, manualCalories, urlState, tokenState)
                Spacer(Modifier.height(6.dp))
            }
        }
    )

    // Show the diagnostic with a button that copies it to the clipboard.
    pairDiag?.let { diag ->
        // The body scrolls so the buttons stay on-screen.
        AlertDialog(
            onDismissRequest = { pairDiag = null },
            title = { Text("Connection check failed") },
            text = {
                Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
                    Text(diag)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val cm = state.activity.getSystemService(ClipboardManager::class.java)
                    cm.setPrimaryClip(ClipData.newPlainText("Dayline", diag))
                    pairDiag = null
                }) { Text("Copy") }
            },
            dismissButton = { TextButton(onClick = { pairDiag = null }) { Text("Close") } }
        )
    }

    // Calorie-goal dialog, layered over Settings.
    if (showCalorieGoal) {
        // Saving from this dialog also commits the other drafts and closes settings entirely, not
        // only this dialog.
        CalorieGoalDialog(
            diary = state,
            save = { v ->
                kcalGoal = v
                state.settings(url, token, factor, kcalGoal)
                showCalorieGoal = false
                onClose()
            },
            close = { showCalorieGoal = false })
    }

}

/**
 * Thin read and write helpers over state holders, used by the pairing callbacks below so those
 * callbacks take holders rather than values.
 */
private fun readUrl(state: MutableState<String>) = state.value

private fun readToken(state: MutableState<String>) = state.value

private fun readHost(state: MutableState<String>) = state.value

private fun readTarget(state: MutableState<String>) = state.value

private fun readFlag(state: MutableState<Boolean>) = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readToggle(state: MutableState<Boolean>) = state.value

private fun writeToggle(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readBusy(state: MutableState<Boolean>) = state.value

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readError(state: MutableState<String>) = state.value

private fun readNumber(state: MutableIntState) = state.intValue

private fun readInput(state: MutableState<String>) = state.value

/**
 * A cancelled scan has null contents and does nothing. A payload that fails readPairingCode shows
 * that failure's message. A valid one fills the URL and token fields, marks the connection busy,
 * clears the error and verifies it, handing the outcome to onVerifyResult.
 */
private fun onScanResult(diary: DiaryState, errorState: MutableState<String>, urlState: MutableState<String>, tokenState: MutableState<String>, connecting: MutableState<Boolean>, done: () -> Unit, hostState: MutableState<String>, targetState: MutableState<String>, result: ScanIntentResult) {
  result.contents?.let { raw ->
    runCatching { readPairingCode(raw) }.onSuccess { pair ->
      writeUrl(urlState, pair.first); writeToken(tokenState, pair.second); writeBusy(connecting, true); writeError(errorState, "")
      diary.verifyConnection(readUrl(urlState), readToken(tokenState)) { onVerifyResult(connecting, diary, done, urlState, tokenState, hostState, targetState, errorState, it) }
    }.onFailure { writeError(errorState, it.message ?: "Не удалось прочитать QR-код") }
  }
}

/**
 * Busy is cleared either way. On success the four values are saved, the status is set and done
 * runs. On failure the error shows the exception's message or a fallback.
 */
private fun onVerifyResult(connecting: MutableState<Boolean>, diary: DiaryState, done: () -> Unit, urlState: MutableState<String>, tokenState: MutableState<String>, hostState: MutableState<String>, targetState: MutableState<String>, errorState: MutableState<String>, result: Result<Unit>) {
  writeBusy(connecting, false)
  if (result.isSuccess) { diary.settings(readUrl(urlState), readToken(tokenState), readHost(hostState), readTarget(targetState)); diary.status = "ПК подключён"; done() }
  result.onFailure { writeError(errorState, it.message ?: "ПК недоступен. Проверь домашнюю сеть.") }
}

/**
 * Stores the chosen target, saves all four values, clears the flag and then finishes.
 */
private fun onTargetPicked(diary: DiaryState, done: () -> Unit, targetState: MutableState<String>, urlState: MutableState<String>, tokenState: MutableState<String>, hostState: MutableState<String>, flagState: MutableState<Boolean>, target: String) {
  writeTarget(targetState, target); diary.settings(readUrl(urlState), readToken(tokenState), readHost(hostState), readTarget(targetState)); writeFlag(flagState, false); done()
}

/**
 * Accepts only a JSON object of type dayline, version 1. Its url must be a bare http or https
 * origin with an explicit port on a private IPv4 host, and its token must be 20 to 128 URL-safe
 * characters. Any failure throws IllegalArgumentException with a user-facing message. The
 * 512-character cap is checked before parsing.
 */
internal fun readPairingCode(raw: String): Pair<String, String> {
  require(raw.length <= 512) { "Это не QR-код подключения Дневника" }
  val data = runCatching { JSONObject(raw) }.getOrElse { throw IllegalArgumentException("Это не QR-код подключения Дневника") }
  require(data.optString("type") == "dayline" && data.optInt("version") == 1) { "Это не QR-код подключения Дневника" }
  val url = data.optString("url"); val token = data.optString("token"); val uri = runCatching { URI(url) }.getOrNull()
  // A URI without a host yields "", and a label that is not a number becomes -1; both fail the
  // four-octet check below.
  val host = uri?.host ?: ""; val octets = host.split('.').map { it.toIntOrNull() ?: -1 }
  // Only private, link-local and carrier-grade NAT IPv4 addresses count as the home network
  val privateHost = octets.size == 4 && octets.all { it in 0..255 } && (octets[0] == 10 || octets[0] == 172 && octets[1] in 16..31 || octets[0] == 192 && octets[1] == 168 || octets[0] == 169 && octets[1] == 254 || octets[0] == 100 && octets[1] in 64..127)
  val safeUrl = uri != null && uri.scheme in listOf("http", "https") && uri.userInfo == null && (uri.path ?: "").isEmpty() && uri.rawQuery == null && uri.rawFragment == null && uri.port in 1..65535
  // The checks run in this order, so a bad address is reported before a non-private host, and both
  // before a bad token.
  require(safeUrl) { "В QR-коде неверный адрес ПК" }; require(privateHost) { "QR-код должен указывать на ПК в домашней сети" }; require(token.matches(Regex("[A-Za-z0-9_-]{20,128}"))) { "В QR-коде неверный код подключения" }
  return url to token
}

/**
 * A tappable card for one goal choice. The selected card gets a faint lime fill, a lime border and
 * a lime label.
 */
@Composable
internal fun GoalOption(label: String, detail: String, selected: Boolean, choose: () -> Unit, modifier: Modifier) {
  OutlinedCard(choose, modifier, colors = CardDefaults.outlinedCardColors(containerColor = if (selected) Lime.copy(alpha = .15f) else CardColor), border = BorderStroke(1.dp, if (selected) Lime else Subtle.copy(alpha = .28f))) {
    Column(Modifier.fillMaxWidth().padding(11.dp), horizontalAlignment = Alignment.CenterHorizontally) {
      Text(label, color = if (selected) Lime else TextColor, fontWeight = FontWeight.Medium); Text(detail, color = Subtle, fontSize = 12.sp)
    }
  }
}

// Dialog for checking a recognized entry or answering the recognizer's follow-up question.
@Composable
private fun Review(state: DiaryState, entry: Entry, job: Pending?) {
    // Reads the recognizer's result: the food items, an optional follow-up question and a weight.
    val result = entry.result
    val items = array(result, "items")
    val question = string(result, "question")
    // All field state is keyed by entry id, so a different draft entry starts with fresh fields.
    val draft = remember(entry.id) { mutableStateOf("") }
    val correction = remember(entry.id) { mutableStateOf("") }
    val saved = remember(entry.id) { mutableStateOf(false) }
    // Any dash produced by fmt is stripped, so a missing number starts as an empty field rather
    // than a dash.
    val weight = remember(entry.id) { mutableStateOf(fmt(number(result, "weight_kg")).replace("—", "")) }
    // Each row is a mutable list: the dish name at index 0, then one portion string per metric
    // key. The save action reads indices 1 to 4.
    val rows = remember(entry.id) {
        items.map { item ->
            mutableStateListOf(string(item, "name"), *metrics.map { fmt(number(item, "${it}_portion")).replace("—", "") }.toTypedArray())
        }
    }
    // Editable when there is no open question and something to check: food items or a weight entry.
    val editable = question.isBlank() && (items.isNotEmpty() || entry.kind == "weight")
    AlertDialog(
        onDismissRequest = state::cancelDraft,
        confirmButton = {
            val save: () -> Unit = {
                if (!saved.value) {
                    // Set before confirming, so a second tap cannot confirm the same entry twice.
                    saved.value = true
                    // Commas become dots before parsing, so "12,5" reads as 12.5. An unparsable
                    // metric becomes 0.0, and an unparsable weight becomes null.
                    state.confirm(entry, rows.map { row ->
                        ReviewRow(row[0], row[1].replace(",", ".").toDoubleOrNull() ?: 0.0, row[2].replace(",", ".").toDoubleOrNull() ?: 0.0, row[3].replace(",", ".").toDoubleOrNull() ?: 0.0, row[4].replace(",", ".").toDoubleOrNull() ?: 0.0)
                    }, weight.value.replace(",", ".").toDoubleOrNull())
                }
            }
            TextButton(
                onClick = when {
                    // The first matching case wins. An open question sends the reply, typed
                    // correction text is sent instead of saving, a non-editable entry is deleted,
                    // and otherwise the rows are saved.
                    question.isNotBlank() -> ({ state.reply(entry, draft.value) })
                    correction.value.isNotBlank() -> ({ state.correct(entry, correction.value) })
                    !editable -> ({ state.delete(entry) })
                    else -> save
                },
                enabled = if (question.isNotBlank()) draft.value.isNotBlank() else !saved.value,
            ) {
                Text(
                    when {
                        question.isNotBlank() -> "Ответить"
                        correction.value.isNotBlank() -> "Исправить"
                        !editable -> "Удалить"
                        else -> "Сохранить"
                    },
                )
            }
        },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Delete is offered here only when no active job was passed in. Cancel is always
                // shown.
                if (job == null) TextButton(onClick = { state.delete(entry) }, content = { Text("Удалить") })
                TextButton(onClick = state::cancelDraft, content = { Text("Отмена") })
            }
        },
        title = { Text(if (question.isNotBlank()) "Уточнение" else "Проверка записи") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The body follows the same cases: a question with an answer field, a notice when
                // nothing was recognized, or the editable fields.
                if (question.isNotBlank()) {
                    Text(question, fontWeight = FontWeight.Bold)
                    OutlinedTextField(draft.value, { draft.value = it }, label = { Text("Ответ") }, modifier = Modifier.fillMaxWidth())
                } else if (items.isEmpty() && entry.kind != "weight") {
                    Text(correction.value.ifBlank { "Распознавание не нашло еду или вес." })
                } else {
                    // A weight entry without food items shows only the weight field. Otherwise
                    // each dish gets a name field and four metric fields, with the weight field
                    // below them.
                    if (entry.kind == "weight" && items.isEmpty()) {
                        OutlinedTextField(weight.value, { weight.value = it }, label = { Text("Вес, кг") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    } else {
                        rows.forEachIndexed { index, row ->
                            OutlinedTextField(row[0], { row[0] = it }, label = { Text("Блюдо ${index + 1}") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                listOf("Ккал", "Б", "Ж", "У").forEachIndexed { metric, label ->
                                    OutlinedTextField(row[metric + 1], { row[metric + 1] = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.weight(1f))
                                }
                            }
                        }
                        OutlinedTextField(weight.value, { weight.value = it }, label = { Text("Вес, кг") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    }
                    // Typing anything here turns the confirm button into sending the correction.
                    OutlinedTextField(correction.value, { correction.value = it }, label = { Text("Исправление") }, modifier = Modifier.fillMaxWidth())
                }
            }
        },
    )
}

// Thoughts are always captured for today; every other capture uses the selected date.
internal fun openCapture(state: DiaryState, selectedDate: State<LocalDate?>, type: String) {
    CaptureDiagnostics.append(state.activity, "Нажата кнопка $type")
    val activity = state.activity
    // For any type other than thought, selectedDate must hold a value, or the assertion below
    // throws.
    val date = if (type == "thought") LocalDate.now() else selectedDate.value
    activity.openCapture(type, date!!)
}

/**
 * A divider followed by a padded row that holds a page's action buttons.
 */
@Composable
fun PageActions(content: @Composable RowScope.() -> Unit) {
    HorizontalDivider(color = Subtle.copy(alpha = 0.16f))
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
        content = content,
    )
}

/**
 * The food-and-weight page for one selected day. It derives the day's totals, entries and goals
 * from state and passes them to DiaryScreenContent. It also owns the calorie-goal, zero-day
 * confirmation and calendar dialogs, and shows the review of the current draft.
 */
@Composable
internal fun DiaryScreen(
    state: DiaryState,
    selectedDate: LocalDate,
    onDateSelected: (LocalDate) -> Unit
) {
    val showCalendar = rememberSaveable { mutableStateOf(false) }
    // Holds the day awaiting a zero-calorie confirmation. It is not saveable, so a pending prompt
    // is lost on recreation.
    val selectedFasting = remember { mutableStateOf<LocalDate?>(null) }
    val showCalorieGoal = rememberSaveable { mutableStateOf(false) }
    val today = LocalDate.now()
    val draft = state.draft
    val activeJob = state.activeJob
    // Keyed on entries and date, so these lists are recomputed only when either changes.
    val dayTotals = remember(state.entries, selectedDate) { totals(state.entries, selectedDate) }
    val foodEntries = remember(state.entries, selectedDate) {
        // Weight entries are listed alongside the day's food entries, while foodItems below takes
        // items only from food entries.
        state.entries.filter { it.date == selectedDate && (it.kind == "food" || it.kind == "weight") }
    }
    val foodItems = remember(foodEntries) {
        foodEntries.filter { it.kind == "food" }.flatMap { it.result.array("items") }
    }
    // One flag per metric: true if any food item lacks that portion, which makes the matching
    // total a lower bound.
    val gramsMissing = remember(foodItems) {
        metrics.map { metric -> foodItems.any { it.number("${metric}_portion") == null } }
    }

    val selectedProteinWeight = remember(state.entries, selectedDate) { proteinWeight(state.entries, selectedDate) }
    // The profile that applies is the last one in list order whose start date is not after the
    // selected day.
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
    // A zero-day prompt is possible only for a past day with no counted food and no pending food
    // job for that day. An item with no energy value counts as tracked, since null differs from
    // 0.0.
    val canPromptWholeDayFasting = selectedDate.isBefore(today) &&
        !hasTrackedFoodForSelected &&
        state.pending.none { it.date == selectedDate && it.kind == "food" }

    // Formats a day number with the full month name in Russian. It is built once.
    val ruShort = remember { DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("ru")) }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = CanvasColor
    ) {
        // Null totals reach the content as 0.0, and gramsMissing tells it which totals are
        // incomplete.
        DiaryScreenContent(
            state,
            selectedDate,
            showCalorieGoal,
            foodEntries,
            onDateSelected,
            ruShort,
            showCalendar,
            dayTotals.map { it ?: 0.0 },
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
        // Saves the new goal and leaves the current endpoint, token and factor unchanged.
        CalorieGoalDialog(
            state,
            {
                state.settings(state.endpoint, state.token, state.factor, it)
                showCalorieGoal.value = false
            },
            { showCalorieGoal.value = false }
        )
    }

    // Asks for confirmation before markFastingDay records the chosen day as a whole-day zero.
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
        // Per-day nutrition for the calendar, recomputed when entries or profiles change.
        val nutritionByDay = remember(state.entries, state.nutritionProfiles) {
            nutritionDays(state.entries, state.nutritionProfiles)
        }
        val selectedWeek = stepWeekStart(selectedDate)
        val selectedWeekEnd = selectedWeek.plusDays(6)
        // A week is summarized only once its last day, six days after its start, is before today.
        // Viewing the current week therefore always gives null.
        val selectedWeekMark = if (selectedWeekEnd.isBefore(today))
            nutritionWeek((0..6).map { nutritionByDay[selectedWeek.plusDays(it.toLong())] })
        else null
        // There are three notes: the week is not over, the week is over but nutritionWeek found
        // too little data, or the week's mark label.
        val calendarBottomNote = if (!selectedWeekEnd.isBefore(today)) {
            "Итог этой недели появится после воскресенья."
        } else if (selectedWeekMark == null) {
            "Для итога выбранной недели недостаточно данных."
        } else {
            "Итог выбранной недели: ${nutritionMarkLabel(selectedWeekMark)}."
        }

        // Day marks also take into account whether the day is already past.
        fun nutritionMark(day: LocalDate) = nutritionDayMark(nutritionByDay[day], day.isBefore(today))

        // The calendar applies the same finished-week rule per week as the note above, and Rest
        // marks get an empty label.
        CalendarDialog(
            selectedDate = selectedDate,
            onDismiss = { showCalendar.value = false },
            markFor = { nutritionMark(it) },
            onSelected = {
                // Пищевой дневник редактирует только текущий/прошлый день.
                if (!it.isAfter(today)) {
                    onDateSelected(it)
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

    // The review dialog shows whenever state holds a draft entry.
    draft?.let { Review(state, it, activeJob) }
}


private fun writeUrl(state: MutableState<String>, s: String) { state.value = s }

private fun writeToken(state: MutableState<String>, s: String) { state.value = s }

private fun writeTarget(state: MutableState<String>, s: String) { state.value = s }

private fun writeError(state: MutableState<String>, s: String) { state.value = s }

// State accessors used by DiaryScreen.
private fun diaryScreenFirstFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun setDiaryScreenFirstFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun diaryScreenDate(state: MutableState<LocalDate>): LocalDate = state.value

private fun diaryScreenSecondFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun setDiaryScreenSecondFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Prefixes ≥ when a total exists but some item lacks that metric, because the missing items are
 * not in the sum. For example, 1200 kcal with one item missing energy is shown as ≥ followed by
 * fmt's rendering of 1200.
 */
internal fun diaryScreenTotalLabel(values: List<Double?>, incomplete: List<Boolean>, index: Int): String {
    val value = values[index]
    return if (value != null && incomplete[index]) "≥${value.fmt()}" else value.fmt()
}

@Composable
internal fun ProteinProgress(mealType: String, protein: Double, target: Double) {
    val progress by animateFloatAsState(
        protein.div(target).toFloat().coerceIn(0f, 1f),
        tween(650),
        label = mealType
    )
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        LinearProgressIndicator({ progress }, Modifier.fillMaxWidth(), color = Lime, trackColor = Subtle.copy(.2f))
        Text(
            text = if (protein < target) "$mealType · до цели ${(target - protein).fmt()} г белка" else "$mealType · цель по белку достигнута",
            color = Subtle,
            fontSize = 13.sp
        )
    }
}

@Composable
internal fun UpdateCard(updates: DiaryUpdates) {
    val release = updates.release
    if (release == null) {
        if (updates.status.isNotBlank()) Text(updates.status, color = Subtle, fontSize = 13.sp)
        return
    }
    Card(shape = Round, colors = CardDefaults.cardColors(CardColor)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Доступна версия ${release.name}", color = Lime, fontWeight = FontWeight.SemiBold)
            if (release.notes.isNotBlank()) Text(release.notes, color = Subtle, fontSize = 13.sp)
            updates.downloadProgress?.let { value -> LinearProgressIndicator({ value }, Modifier.fillMaxWidth()) }
            if (updates.status.isNotBlank()) Text(updates.status, color = Subtle, fontSize = 13.sp)
            Button(updates::downloadAndInstall, enabled = !updates.busy) {
                Text("Обновить")
            }
        }
    }
}

/**
 * Shows the latest weight, its change from the previous entry and a small trend chart over the last month.
 */
@Composable
fun WeightCard(entries: List<Entry>) {
    val today = LocalDate.now()
    // Future-dated weights are dropped before anything else is derived.
    val data = weights(entries).filter { !it.first.isAfter(today) }
    val changePair = data.takeLast(2)
    // The change between the last two measurements, or null when there are fewer than two.
    val change = if (changePair.size == 2) changePair.last().second - changePair.first().second else null
    // Changes under 0.05 kg either way count as flat. For example, 80.0 to 79.6 is −0.4, a down
    // arrow in Lime, while 80.0 to 80.03 gives →.
    val arrow = when {
        change == null -> null
        abs(change) < 0.05 -> "→"
        change < 0 -> "↓"
        else -> "↑"
    }
    val color = when (arrow) {
        "↓" -> Lime
        "↑" -> Gain
        else -> Subtle
    }
    // The chart covers the 30 days ending today.
    val chartData = data.filter { !it.first.isBefore(today.minusDays(29)) && !it.first.isAfter(today) }
    // A margin of 0.3 kg keeps points off the edges. A single measurement of 80 gives a range of
    // 79.7 to 80.3, so its point lands at mid-height.
    val minValue = (chartData.minOfOrNull { it.second } ?: 0.0) - 0.3
    val maxValue = (chartData.maxOfOrNull { it.second } ?: 1.0) + 0.3
    val drawProgress = remember { Animatable(0f) }
    // Restarts the reveal from zero whenever the data changes.
    LaunchedEffect(data) {
        drawProgress.snapTo(0f)
        drawProgress.animateTo(1f, tween(720))
    }
    Column(
        Modifier.fillMaxWidth().background(brush = Brush.verticalGradient(listOf(Color(0xFF293F34), CardColor)), shape = Round).padding(19.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Вес", color = Subtle, fontSize = 13.sp)
                Text(
                    if (data.isEmpty()) "— кг" else "${fmt(data.last().second)} кг",
                    fontSize = 35.sp, fontWeight = FontWeight.SemiBold
                )
            }
            // The down arrow sinks 4 dp and the up arrow rises 4 dp, animated over 500 ms.
            val arrowOffset = animateFloatAsState(targetValue = if (arrow == "↓") 4f else if (arrow == "↑") -4f else 0f, animationSpec = tween(500), label = "trend offset")
            if (arrow != null) {
                Text(arrow, fontSize = 37.sp, color = color, modifier = Modifier.offset(y = arrowOffset.value.dp)
                    .background(color.copy(alpha = 0.12f), RoundedCornerShape(16.dp))
                    .padding(horizontal = 13.dp, vertical = 3.dp))
            }
        }
        if (chartData.isNotEmpty()) {
            Canvas(Modifier.fillMaxWidth().height(116.dp)) {
                // Points are spaced evenly by index, not by date, so gaps between measurements do
                // not widen the chart.
                val stepX = if (chartData.size > 1) size.width / (chartData.size - 1) else 0f
                val points = chartData.mapIndexed { index, point ->
                    Offset(index * stepX, (size.height * (1 - (point.second - minValue) / (maxValue - minValue))).toFloat())
                }
                // The chart is revealed from left to right as the animation progresses.
                clipRect(right = size.width * drawProgress.value) {
                    for (index in 1 until points.size) {
                        drawLine(Lime, points[index - 1], points[index], strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
                    }
                    points.forEach { drawCircle(Lime, radius = 4.dp.toPx(), center = it) }
                }
            }
        }
        // Losses are written with the minus sign character, and gains with a plus.
        Text(
            when {
                data.isEmpty() -> "Добавь первый замер"; change == null -> "Первый замер"
                arrow == "→" -> "Без изменений с прошлого замера"
                else -> "${if (change > 0) "+" else "−"}${fmt(abs(change))} кг с прошлого замера"
            },
            fontSize = 13.sp, color = color
        )
    }
}

// Draws the weight chart: three horizontal grid lines, then either a single dot or a
// line through all points, revealed from the left by the animation progress.
private fun drawWeightChart(
    history: List<Pair<LocalDate, Double>>,
    animatedChartProgress: Animatable<Float, AnimationVector1D>,
    minWeight: Double,
    maxWeight: Double,
    drawScope: DrawScope,
) {
    // history must not be empty, since its first and last dates are read unconditionally.
    with(drawScope) {
        val pad = 6.dp.toPx()
        val w = size.width - pad * 2
        val firstDay = history.first().first.toEpochDay()
        val lastDay = history.last().first.toEpochDay()
        // The span is at least one day, so points all on one date still divide safely. For
        // example, if the dates span 10 days, a point on day 5 lands at pad + w/2.
        val span = (lastDay - firstDay).coerceAtLeast(1L)

        // Grid lines sit at a quarter, half and three quarters of the height.
        for (i in 1..3) {
            val y = size.height * i / 4
            drawLine(Subtle.copy(alpha = 0.18f), start = Offset(0f, y), end = Offset(size.width, y), strokeWidth = 1f)
        }

        // Maps a date to x by its day offset and a weight to y within the min/max range.
        fun point(date: LocalDate, kg: Double): Offset {
            val x = if (history.size == 1) size.width / 2f else pad + (date.toEpochDay() - firstDay) * w / span
            val y = pad + (size.height - pad * 2) * (1f - ((kg - minWeight) / (maxWeight - minWeight)).toFloat())
            return Offset(x, y)
        }

        val points = history.map { point(it.first, it.second) }
        // A single point is drawn as one larger dot at the horizontal center, without the reveal
        // clipping.
        if (points.size == 1) {
            drawCircle(Lime, radius = 5.dp.toPx(), center = points.first())
            return
        }

        val progress = animatedChartProgress.value
        val revealWidth = size.width * progress
        // Straight segments join the points in order.
        fun pointToPath(): Path = Path().apply {
            moveTo(points.first().x, points.first().y)
            points.drop(1).forEach { lineTo(it.x, it.y) }
        }
        clipRect(left = 0f, top = 0f, right = revealWidth, bottom = size.height) {
            val smoothPath = pointToPath()
            drawPath(path = smoothPath, color = Lime, style = Stroke(width = 2.4.dp.toPx()))
            points.forEach { p -> drawCircle(TextColor.copy(alpha = 0.75f), radius = 3.dp.toPx(), center = p) }
        }
    }
}

/**
 * Holds the dialog's state handles, so the body edits the same drafts and flags that Save, Test
 * and the calorie dialog read. Section 1 is the service tab: updates, week report, diagnostics,
 * backup, calendars and PC pairing. Section 0 holds the protein and calorie goals.
 */
internal class SettingsBodyContent(
    private val updates: DiaryUpdates,
    private val showPreview: () -> Unit,
    private val showWeek: (() -> Unit)?,
    private val state: DiaryState,
    private val backup: Pair<() -> Unit, () -> Unit>,
    private val scanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val section: MutableIntState,
    private val diagnostic: MutableState<String?>,
    private val pairing: MutableState<Boolean>,
    private val pairingError: MutableState<String>,
    private val url: MutableState<String>,
    private val token: MutableState<String>,
    private val factor: MutableState<String>,
    private val calories: MutableState<String>,
    private val manualCalories: MutableState<Boolean>,
    private val calculator: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        // The settings dialog scrolls this body; a second scroll inside it can't be measured.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The tab index and the two branches below use the same numbering as SettingsTabs.
            TabRow(selectedTabIndex = section.intValue) {
                SettingsTabs(section)
            }
            if (section.intValue == 1) {
                TextButton(onClick = { updates.check(true) }, enabled = !updates.busy) {
                    Text(if (updates.busy) "Проверяю…" else "Проверить обновления")
                }
                UpdateCard(updates)
                if (showWeek != null) {
                    TextButton(onClick = showWeek) {
                        Text("Неделя")
                    }
                }
                // Fills the diagnostic text, which makes Settings open its diagnostics dialog with
                // a Copy button.
                TextButton(onClick = { diagnostic.value = state.diagnostics() }) {
                    Text("Диагностика")
                }
                TextButton(onClick = backup.first) {
                    Text("Сохранить копию")
                }
                TextButton(onClick = backup.second) {
                    Text("Восстановить из копии")
                }
                TextButton(onClick = ::copyDiagnostics) {
                    Text("Скопировать диагностику")
                }
                TextButton(onClick = showPreview) {
                    Text("Календари")
                }
                Text("Подключение к ПК", fontWeight = FontWeight.Medium)
                // Disabled while a scanned code is being checked.
                OutlinedButton(onClick = ::launchScanner, enabled = !pairing.value) {
                    Text("Сканировать QR-код")
                }
                if (pairingError.value.isNotBlank()) Text(pairingError.value, color = Subtle, fontSize = 13.sp)
                // Manual entry edits the same drafts that a scan fills and Save commits.
                OutlinedTextField(url.value, ::onUrlChange, Modifier.fillMaxWidth(), label = { Text("Адрес ПК") }, singleLine = true)
                OutlinedTextField(token.value, ::onTokenChange, Modifier.fillMaxWidth(), label = { Text("Код подключения") }, singleLine = true)
            }
            if (section.intValue == 0) {
                Text("Цель по белку", fontWeight = FontWeight.Medium)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // "0.83" also selects this option, so a stored 0.83 factor shows as the
                    // regular choice.
                    GoalOption(
                        "Обычный",
                        "0,8 г/кг",
                        factor.value == "0.8" || factor.value == "0.83",
                        { factor.value = "0.8" },
                        Modifier.weight(1f)
                    )
                    GoalOption(
                        "Активный",
                        "1,2 г/кг",
                        factor.value == "1.2",
                        { factor.value = "1.2" },
                        Modifier.weight(1f)
                    )
                }
                // Local to the goals tab: it survives rotation but resets when this branch leaves
                // composition. Toggling it only shows the free-text field. The factor changes only
                // by typing.
                var customFactor by rememberSaveable { mutableStateOf(false) }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    GoalOption(
                        "Спорт",
                        "1,6 г/кг",
                        factor.value == "1.6",
                        { factor.value = "1.6" },
                        Modifier.weight(1f)
                    )
                    GoalOption(
                        "Ввести",
                        "г/кг",
                        customFactor,
                        { customFactor = !customFactor },
                        Modifier.weight(1f)
                    )
                }
                if (customFactor) {
                    OutlinedTextField(
                        value = factor.value,
                        onValueChange = { factor.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Белок, г/кг") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true
                    )
                }
                Text("Цель по калориям", fontWeight = FontWeight.Medium)
                // Shows the current calorie draft, not the saved goal.
                if (calories.value.isNotBlank()) {
                    Text(calories.value + " ккал в день", color = Subtle, fontSize = 13.sp)
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = { manualCalories.value = !manualCalories.value },
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("Вручную")
                    }
                    // Sets the flag that Settings watches to open the calorie-goal dialog on top
                    // of it.
                    OutlinedButton(
                        onClick = { calculator.value = true },
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("Калькулятор")
                    }
                }
                if (manualCalories.value) {
                    OutlinedTextField(
                        value = calories.value,
                        onValueChange = { calories.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("ккал в день") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                }
            }
        }
    }

    /**
     * Clears any old error, then starts a QR-only scan in PairingScannerActivity with the beep
     * off. If launching throws, an error message offers manual entry of the address and code.
     */
    private fun launchScanner() {
        pairingError.value = ""
        runCatching {
            val options = ScanOptions()
            options.setCaptureActivity(PairingScannerActivity::class.java)
            options.setDesiredBarcodeFormats("QR_CODE")
            options.setPrompt("Наведи камеру на QR-код на экране ПК")
            options.setBeepEnabled(false)
            scanner.launch(options)
        }.onFailure {
            pairingError.value = "Камера недоступна. Можно ввести адрес и код вручную."
        }
    }

    private fun onUrlChange(value: String) {
        url.value = value
    }

    private fun onTokenChange(value: String) {
        token.value = value
    }

    /**
     * Unlike the button that opens the diagnostics dialog, this copies the text without showing it
     * and confirms with a short toast.
     */
    private fun copyDiagnostics() {
        val clipboard = state.activity.getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("Dayline", state.diagnostics()))
        Toast.makeText(state.activity, "Диагностика скопирована", Toast.LENGTH_SHORT).show()
    }
}

// The connection lines at the top of settings: the paired address and whether a code is set.
@Composable
private fun ConnectionLines(state: DiaryState, token: String, url: String) {
    Text(if (url.isBlank()) "ПК не подключён" else "ПК: $url", fontWeight = FontWeight.Medium)
    Text(if (token.isBlank()) "Код подключения не задан" else "Код подключения задан", color = Subtle, fontSize = 13.sp)
    if (state.status.isNotBlank()) Text(state.status, color = Subtle, fontSize = 13.sp)
}

// Runs the settings body on the dialog's drafts and flags, so its edits reach Save and Test.
@Composable
private fun SettingsBody(
    pairing: MutableState<Boolean>,
    updates: DiaryUpdates,
    backup: Pair<() -> Unit, () -> Unit>,
    showPreview: () -> Unit,
    showWeek: (() -> Unit)?,
    scanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    section: MutableIntState,
    pairingError: MutableState<String>,
    diagnostic: MutableState<String?>,
    state: DiaryState,
    factor: MutableState<String>,
    calories: MutableState<String>,
    calculator: MutableState<Boolean>,
    manualCalories: MutableState<Boolean>,
    url: MutableState<String>,
    token: MutableState<String>,
) = SettingsBodyContent(
    updates, showPreview, showWeek, state, backup, scanner, section, diagnostic, pairing, pairingError,
    url, token, factor, calories, manualCalories, calculator,
)()

/**
 * Two tabs whose indices match the sections in SettingsBodyContent: 0 for goals and 1 for service.
 */
@Composable
private fun SettingsTabs(section: MutableIntState) {
    listOf("Цели", "Сервис").forEachIndexed { index, title ->
        Tab(selected = section.intValue == index, onClick = { section.intValue = index }, text = { Text(title) })
    }
}
