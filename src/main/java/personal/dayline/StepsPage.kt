/*
 * Reads step counts from Health Connect and shows them as a card with a daily bar and a weekly
 * bar. rememberStepsReading keeps one StepsReading holder. While the screen is resumed and
 * prefetch is true, it polls the repository every minute and stores the result as a StepsState.
 * StepsCard turns that state into a status text or a permission button. It passes the today and
 * week counts to StepBar, which splits each count into completed goals, drawn as pixel hearts, and
 * a remaining fraction shown on an animated bar.
 */
package personal.dayline

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

const val DAILY_STEPS = 10_000L
const val WEEKLY_STEPS = 70_000L

/**
 * The single permission that the Allow button requests.
 */
internal val stepsPermission = HealthPermission.getReadPermission(StepsRecord::class)

/**
 * A 7-column by 6-row bitmap that PixelHeart draws, filling each '1' cell. Each row must stay 7
 * characters wide because the cell size is the canvas width divided by 7.
 */
private val heartPixels = listOf(
  "0110110",
  "1111111",
  "1111111",
  "0111110",
  "0011100",
  "0001000",
)

/**
 * Returns the Monday of the week that contains day, or day itself if it is a Monday. For a
 * Wednesday it returns the date two days earlier.
 */
internal fun stepWeekStart(day: LocalDate): LocalDate =
  day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

/**
 * Whole goals reached, plus the remainder as a share of goal. For example, 23_500 steps with a
 * goal of 10_000 gives 2 hearts and 0.35. A goal of 0 throws ArithmeticException.
 */
internal fun stepProgress(steps: Long, goal: Long): StepProgress =
  StepProgress(hearts = steps / goal, fraction = (steps % goal).toFloat() / goal)

@Composable
internal fun rememberStepsReading(prefetch: Boolean): StepsReading {
  val context = LocalContext.current
  // Keyed on context, so the holder and its repository survive recomposition but are rebuilt if
  // the context changes.
  val reading = remember(context) { StepsReading(StepsRepository(context.applicationContext)) }
  val lifecycleOwner = LocalLifecycleOwner.current
  // A change to prefetch, the lifecycle owner or refreshCount cancels the running loop and starts
  // a new one, which reads again at once.
  LaunchedEffect(prefetch, lifecycleOwner, reading.refreshCount) {
    if (!prefetch) return@LaunchedEffect
    // The block is cancelled when the lifecycle drops below RESUMED and restarts on each resume,
    // so no polling happens in the background.
    lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
      while (true) {
        reading.value = try {
          reading.repository.readSteps()
        } catch (_: SecurityException) {
          StepsState.NeedsAccess
        } catch (error: CancellationException) {
          throw error
        } catch (error: Exception) {
          // A diagnostic is recorded only on the change into Failed. Repeated minute-by-minute
          // failures log once until some other state is stored.
          if (reading.value != StepsState.Failed) {
            recordDiagnostic(context, kind = "steps", stage = "steps", code = error.javaClass.simpleName)
          }
          StepsState.Failed
        }
        // The polling interval, 60 seconds, between reads while resumed.
        delay(60_000)
      }
    }
  }
  return reading
}

@Composable
internal fun StepsCard(state: StepsState, onPermissionResult: () -> Unit) {
  val permission = rememberLauncherForActivityResult(
    contract = PermissionController.createRequestPermissionResultContract(),
    onResult = { onPermissionResult() },
  )
  val steps = state as? StepsState.Ready
  val status = when {
    // This case is checked first, so Ready with no week total and phoneCanCount false shows a
    // waiting note while today's bar still shows its value.
    state is StepsState.Ready && state.week == null && !state.phoneCanCount -> "Ждём данные от Health Connect"
    state == StepsState.NeedsAccess -> null
    state == StepsState.Loading -> "Загружаем…"
    state == StepsState.NeedsProvider -> "Обнови Health Connect"
    state == StepsState.Unavailable -> "Health Connect недоступен"
    state == StepsState.Failed -> "Не удалось прочитать шаги"
    else -> null
  }
  Card(modifier = Modifier.fillMaxWidth()) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
      Row(Modifier.fillMaxWidth().height(40.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Шаги", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
        // NeedsAccess maps to a null status, so the button takes the place of the text.
        if (state == StepsState.NeedsAccess) {
          TextButton(onClick = { permission.launch(setOf(stepsPermission)) }) { Text("Разрешить") }
        } else status?.let {
          Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
      }
      // Any state other than Ready passes null, so both bars show a dash and an empty track.
      StepBar("Сегодня", steps?.today, DAILY_STEPS)
      StepBar("На этой неделе", steps?.week, WEEKLY_STEPS)
    }
  }
}

/**
 * Groups digits in threes from the right, separated by a narrow no-break space. For example,
 * 1234567 becomes "1 234 567".
 */
fun Long.stepText(): String = toString().reversed().chunked(3).joinToString("\u202f").reversed()

@Composable
private fun StepBar(label: String, value: Long?, goal: Long) {
  val progress = stepProgress(value ?: 0L, goal)
  // Keyed by the number of completed goals so the bar restarts instead of animating backwards.
  val animatedFraction = key(progress.hearts) { animateFloatAsState(progress.fraction, label = label).value }
  Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      Text(label, Modifier.weight(1f), fontSize = 12.sp)
      Text("${value?.stepText() ?: "—"} / ${goal.stepText()}", fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
    Box(Modifier.fillMaxWidth().height(13.dp)) {
      // The Box keeps its 13dp height even with no hearts, so the bar below does not shift when
      // the first goal is reached.
      if (progress.hearts > 0) Row(
        Modifier.height(13.dp).semantics(mergeDescendants = false) {
          contentDescription = "Полных целей: ${progress.hearts}"
        },
        horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically,
      ) {
        // At most 10 hearts are drawn, and the rest appear as a count. For example, 12 goals shows
        // 10 hearts and "+2".
        repeat(progress.hearts.coerceAtMost(10).toInt()) { PixelHeart() }
        if (progress.hearts > 10) Text("+${progress.hearts - 10}", fontSize = 11.sp)
      }
    }
    LinearProgressIndicator(
      progress = { animatedFraction }, Modifier.fillMaxWidth().height(5.dp),
      color = MaterialTheme.colorScheme.primary,
      trackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.14f),
    )
  }
}

@Composable
private fun PixelHeart() {
  Canvas(Modifier.size(width = 14.dp, height = 12.dp)) {
    // 14dp divided by 7 gives 2dp square cells, and 6 rows of 2dp fill the 12dp height exactly.
    val cell = size.width / 7f
    heartPixels.forEachIndexed { y, row ->
      row.forEachIndexed { x, pixel ->
        if (pixel == '1') drawRect(
          color = Color(0xFFFF626E),
          topLeft = Offset(x * cell, y * cell),
          size = Size(cell, cell),
        )
      }
    }
  }
}
