/*
 * Builds the energy planner screen from diary data: it derives the latest weight, a calorie
 * calibration and activity evidence for today, then passes them to EnergyPlanner with a callback
 * that saves the edited profile and forwards the target as text.
 */
package personal.dayline

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun CalorieGoalPlannerContent(
    loaded: JSONObject,
    diary: DiaryState,
    today: LocalDate,
    scope: CoroutineScope,
    save: (String) -> Unit,
    close: () -> Unit,
    stepsState: MutableState<Map<LocalDate, Long>>
) {
    // Null when no weight is recorded.
    val current = weights(diary.entries).lastOrNull()?.second
    val calibration = calorieCalibration(diary.entries, today)
    val evidence = activityEvidence(diary.entries, stepsState.value, today)
    val saveProfile = remember(scope, diary, save) {
        { target: Int, updated: JSONObject ->
            // Persist the profile first, then report the new target.
            scope.launch {
                diary.saveFeature("energy-profile", updated)
                save(target.toString())
            }
            // Makes the lambda return Unit instead of the launched Job.
            Unit
        }
    }
    EnergyPlanner(loaded, current, calibration, evidence, saveProfile, close)
}
