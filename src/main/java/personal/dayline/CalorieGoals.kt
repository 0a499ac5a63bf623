/*
 * Estimates daily maintenance calories from a questionnaire, checks that estimate against the last
 * seven days of diary food and weight entries, and lets the user pick one of three goal targets.
 * CalorieGoalDialog loads the stored profile and step history, then feeds EnergyPlanner with the
 * results of calorieCalibration and activityEvidence. EnergyPlanner builds an EnergyProfile from
 * the form, passes it to estimateEnergy, can swap in the diary average, and turns the result into
 * targets with calorieOptions. GoalModes, GoalIcons and GoalFactors are read by the same index, so
 * they must keep the same length and order. Saving stores the form inputs as the energy-profile
 * feature before the chosen calories go to the caller.
 */
package personal.dayline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.runtime.saveable.rememberSaveable
import java.time.LocalDate
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.json.JSONObject

private val GoalModes = listOf("Снизить вес", "Поддерживать вес", "Набирать мышечную массу")
private val GoalIcons = listOf(R.drawable.goal_lower, R.drawable.goal_hold, R.drawable.goal_gain)
/**
 * Multipliers applied to maintenance for each goal. Index 1 is 1.00, which is why the planner
 * shows options[1] as the maintenance figure.
 */
private val GoalFactors = listOf(0.90, 1.00, 1.05)

internal fun estimateEnergy(profile: EnergyProfile): Double {
    // Per activity level: intercept, height factor, weight factor.
    val coefficients = if (profile.male) {
        listOf(Triple(753.07, 6.50, 14.10), Triple(581.47, 8.30, 14.94), Triple(1_004.82, 6.52, 15.91), Triple(-517.88, 15.61, 19.11))
    } else {
        listOf(Triple(584.90, 5.72, 11.71), Triple(575.77, 6.60, 12.14), Triple(710.25, 6.54, 12.34), Triple(511.83, 9.07, 12.56))
    }
    // The triple is picked by ordinal, so EnergyActivity may have at most four entries, in this
    // order, or the lookup throws.
    val (base, heightFactor, weightFactor) = coefficients[profile.activity.ordinal]
    // Example: female, activity ordinal 0, age 30, height 165, weight 60 gives 584.90 − 210.30 +
    // 943.80 + 702.60 = 2021.0.
    return base - (if (profile.male) 10.83 else 7.01) * profile.age + heightFactor * profile.height + weightFactor * profile.weight
}

internal fun calorieCalibration(entries: List<Entry>, today: LocalDate): DiaryCalibration {
    // The window is the seven days before today. Today's entries never count toward either result.
    val days = (1L..7L).map(today::minusDays).toSet()
    val periodEntries = entries.filter { it.date in days }
    val daily = periodEntries.filter { it.kind == "food" }
        .groupBy { it.date }
        .mapNotNull { (_, items) -> completeFoodTotal(items, "energy_portion") }
    val points = weights(periodEntries)
    // Median weight; for an even count the two middle values are averaged.
    fun median(values: List<Pair<LocalDate, Double>>): Double? {
        // Fewer than two readings gives null, which makes difference null. With three values both
        // indices land on sorted[1]; with four they pick sorted[1] and sorted[2].
        if (values.size < 2) return null
        val sorted = values.map { it.second }.sorted()
        return (sorted[sorted.size / 2] + sorted[(sorted.size - 1) / 2]) / 2
    }
    // Start uses readings from five to seven days ago and end uses one to three days ago. The day
    // four days back falls in neither half.
    val startWeight = median(points.filter { it.first < today.minusDays(4) })
    val endWeight = median(points.filter { it.first >= today.minusDays(3) })
    return DiaryCalibration(
        days = daily.size,
        measurements = points.size,
        average = daily.takeIf { it.isNotEmpty() }?.average(),
        difference = if (startWeight != null && endWeight != null) endWeight - startWeight else null,
    )
}

internal fun activityEvidence(entries: List<Entry>, steps: Map<LocalDate, Long>, today: LocalDate): ActivityEvidence {
    val days = (1L..7L).map(today::minusDays).toSet()
    val stepDaily = steps.filterKeys { it in days }.values.sorted()
    val training = entries.filter { it.kind == "workout" && it.date in days }
        .sumOf { number(it.result, "duration_min") ?: 0.0 }
    // Needs at least four days of steps. It takes the upper middle element without averaging, so
    // with four values it is the third smallest.
    val stepMedian = stepDaily.takeIf { it.size >= 4 }?.get(stepDaily.size / 2)
    val suggested = when {
        stepMedian != null && stepMedian >= 12_000 && training >= 180 -> EnergyActivity.High
        // && binds tighter than ||, so 150 training minutes alone give Active even with no step
        // data, while High needs both thresholds. Examples: a median of 10 000 with 100 minutes
        // gives Active; no steps with 160 minutes gives Active; 6 000 with 60 minutes gives Low.
        stepMedian != null && stepMedian >= 9_000 || training >= 150 -> EnergyActivity.Active
        stepMedian != null && stepMedian >= 5_000 -> EnergyActivity.Low
        else -> null
    }
    return ActivityEvidence(stepDaily.size, stepMedian, training, suggested)
}

/**
 * Each target is rounded to the nearest 25. Example: 2021 gives 1818.9→1825, 2021→2025,
 * 2122.05→2125.
 */
internal fun calorieOptions(maintenance: Double): List<Int> =
    GoalFactors.map { ((it * maintenance / 25).roundToInt() * 25) }

@Composable
internal fun CalorieGoalDialog(diary: DiaryState, save: (String) -> Unit, close: () -> Unit) {
    // Null until the effect below finishes loading. A missing stored profile becomes an empty
    // JSONObject, so the planner still opens with blank fields.
    var saved by remember { mutableStateOf<JSONObject?>(null) }
    var steps by remember { mutableStateOf<Map<LocalDate, Long>>(emptyMap()) }
    // Read on every recomposition, so the seven-day windows follow the current date.
    val today = LocalDate.now()
    val scope = rememberCoroutineScope()
    // Keyed on diary, so loading restarts if a different DiaryState is passed. saved is assigned
    // before stepHistory is called, so the planner may appear while steps is still the empty map.
    LaunchedEffect(diary) {
        saved = diary.loadFeature("energy-profile") ?: JSONObject()
        steps = diary.stepHistory()
    }
    // While saved is null, a small dialog with an indeterminate progress bar and a close button is
    // shown instead.
    saved?.let { profile ->
        Dialog(
            onDismissRequest = close,
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                // Calibration and evidence are recomputed from diary.entries whenever this content
                // recomposes, including when steps changes.
                val entries = diary.entries
                // The default weight is the value of the last point that weights returns. It takes
                // precedence over the stored weight in the form.
                EnergyPlanner(
                    profile,
                    weights(entries).lastOrNull()?.second,
                    calorieCalibration(entries, today),
                    activityEvidence(entries, steps, today),
                    { calories, updated ->
                        scope.launch {
                            // Both steps run in one coroutine: the profile is stored first, and
                            // save is not reached if saveFeature throws.
                            diary.saveFeature("energy-profile", updated)
                            save(calories.toString())
                        }
                    },
                    close,
                )
            }
        }
    } ?: AlertDialog(onDismissRequest = close, confirmButton = { TextButton(close) { Text("Закрыть") } }, title = { Text("Расчёт калорий") }, text = { LinearProgressIndicator(Modifier.fillMaxWidth()) })
}

/**
 * Two-step screen: the questionnaire first, then goal choice. calculated switches between the
 * steps, and rememberSaveable keeps form state across configuration changes.
 */
@Composable
internal fun EnergyPlanner(
    saved: JSONObject,
    defaultWeight: Double?,
    calibration: DiaryCalibration,
    evidence: ActivityEvidence,
    onSave: (Int, JSONObject) -> Unit,
    close: () -> Unit,
) {
    // Initial values come from saved only on first composition. Later changes to saved do not
    // reset what the user typed.
    var age by rememberSaveable { mutableStateOf(saved.string("age")) }
    var height by rememberSaveable { mutableStateOf(saved.string("height")) }
    var weight by rememberSaveable { mutableStateOf(defaultWeight?.fmt() ?: saved.string("weight")) }
    var sex by rememberSaveable { mutableStateOf(saved.string("sex")) }
    // This is −1 when no activity is stored. getOrNull then yields null, no radio is selected and
    // profile stays null.
    var activity by rememberSaveable { mutableIntStateOf(saved.optInt("activity", -1)) }
    var calculated by rememberSaveable { mutableStateOf(false) }
    // Starts at the middle goal, factor 1.00, on each new composition.
    var mode by rememberSaveable { mutableIntStateOf(1) }
    var useCalibration by rememberSaveable { mutableStateOf(false) }
    val parsedAge = age.toIntOrNull()?.takeIf { it in 19..110 }
    // Commas are accepted as decimal separators. Values outside the ranges count as missing, just
    // like unparsable text.
    val parsedHeight = height.replace(',', '.').toDoubleOrNull()?.takeIf { it in 120.0..230.0 }
    val parsedWeight = weight.replace(',', '.').toDoubleOrNull()?.takeIf { it in 35.0..350.0 }
    val selectedActivity = EnergyActivity.entries.getOrNull(activity)
    val profile = if (parsedAge != null && parsedHeight != null && parsedWeight != null && selectedActivity != null && sex.isNotBlank()) {
        EnergyProfile(parsedAge, parsedHeight, parsedWeight, sex == "male", selectedActivity)
    } else null
    val estimate = profile?.let(::estimateEnergy)
    // The diary average is kept only if it lies within 70%–135% of the estimate. For 2021 that is
    // 1414.7–2728.35, so 2500 passes and 3000 does not.
    val calibrated = estimate?.let { value ->
        calibration.average?.takeIf { calibration.supported && it <= value * 1.35 && it >= value * 0.70 }
    }
    // If the toggle stays on but calibrated becomes null, maintenance falls back to estimate.
    val maintenance = if (useCalibration) calibrated ?: estimate else estimate
    val options = maintenance?.let(::calorieOptions)
    val scroll = rememberScrollState()
    // The scroll state is shared by both steps, so it is reset to the top when the goal step
    // opens.
    LaunchedEffect(calculated) { if (calculated) scroll.scrollTo(0) }
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(if (calculated) "Выбор цели" else "Расчёт калорий", style = MaterialTheme.typography.headlineSmall)
        // weight(1f) makes only this column scroll, while the title and the button row stay in
        // place.
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(scroll), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!calculated) {
                // Age also uses the decimal keyboard, but toIntOrNull rejects fractional ages.
                listOf(Triple(age, "Возраст") { value: String -> age = value }, Triple(height, "Рост, см") { value: String -> height = value }, Triple(weight, "Вес, кг") { value: String -> weight = value }).forEach { (value, label, onChange) ->
                    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(sex == "male", { sex = "male" }, { Text("Мужской") })
                    FilterChip(sex == "female", { sex = "female" }, { Text("Женский") })
                }
                Text("Обычная активность")
                EnergyActivity.entries.forEachIndexed { index, value -> Row(verticalAlignment = Alignment.CenterVertically) { RadioButton(activity == index, { activity = index }); Text(value.title) } }
                if (evidence.stepDays > 0 || evidence.trainingMinutes > 0) Text("По дневнику: ${evidence.medianSteps?.stepText() ?: "—"} шагов в типичный день · ${evidence.trainingMinutes.fmt()} мин тренировок за неделю.", style = MaterialTheme.typography.bodySmall)
                // Offered only when the diary suggests a level other than the current choice. The
                // suggestion's ordinal goes straight into activity, the same index the radios and
                // the coefficient table use.
                evidence.suggested?.takeIf { it != selectedActivity }?.let { suggestion ->
                    TextButton({ activity = suggestion.ordinal }) { Text("Учесть дневник · ${suggestion.title}") }
                }
            } else {
                if (options != null) {
                    Text("Оценка поддержания: ${options[1]} ккал в день")
                    Text("За 7 дней: ${calibration.days} дней еды, ${calibration.measurements} замеров веса.", style = MaterialTheme.typography.bodySmall)
                    if (calibrated != null) FilterChip(useCalibration, { useCalibration = !useCalibration }, { Text("Использовать данные дневника") })
                    else Text("Пока используется стартовая оценка по анкете.", style = MaterialTheme.typography.bodySmall)
                    GoalModes.forEachIndexed { index, title ->
                        OutlinedButton({ mode = index }, Modifier.fillMaxWidth()) {
                            Icon(painterResource(GoalIcons[index]), null, Modifier.size(24.dp)); Spacer(Modifier.width(8.dp)); Text(title, Modifier.weight(1f)); Text(if (mode == index) "✓ ${options[index]}" else options[index].toString())
                        }
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Back returns to the form with all inputs intact. On the form step this button closes
            // the dialog instead.
            TextButton({ if (calculated) calculated = false else close() }) { Text(if (calculated) "Назад" else "Отмена") }
            if (!calculated) Button({ calculated = true }, enabled = profile != null) { Text("Рассчитать") }
            else Button({
                options?.let {
                    // The raw input strings are stored rather than the parsed numbers, so comma
                    // decimals are kept as typed. Activity and mode are saved as indices.
                    onSave(
                        it[mode],
                        JSONObject()
                            .put("age", age)
                            .put("height", height)
                            .put("weight", weight)
                            .put("sex", sex)
                            .put("activity", activity)
                            .put("mode", mode),
                    )
                }
            }, enabled = options != null) { Text("Сохранить") }
        }
    }
}
