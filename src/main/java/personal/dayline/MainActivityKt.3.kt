package personal.dayline

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

val CardColor = Color(0xFF1C2B27)

val Subtle = Color(0xFF9BB2A6)

val Lime = Color(0xFFC9EF80)

val Round = RoundedCornerShape(24.dp)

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
 * Both lists must hold index, or this throws. A "≥" prefix marks a known total that is only a
 * lower bound; a null value gets no prefix.
 */
internal fun diaryScreenTotalLabel(names: List<Double?>, incomplete: List<Boolean>, index: Int): String {
    val value = names[index]
    return if (value != null && incomplete[index]) "≥${value.fmt()}" else value.fmt()
}

@Composable
internal fun ProteinProgress(mealType: String, protein: Double, target: Double) {
    // Ratio clamped to 0..1 so overshooting the target shows a full bar: 30 g of 120 g gives 0.25,
    // 150 g of 120 g gives 1.
    val progress by animateFloatAsState(
        protein.div(target).toFloat().coerceIn(0f, 1f),
        tween(650),
        label = mealType
    )
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        // Passing progress as a lambda reads the animated value on each draw.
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
    // Without a release, only a non-blank status line is shown, with no card or button.
    if (release == null) {
        if (updates.status.isNotBlank()) Text(updates.status, color = Subtle, fontSize = 13.sp)
        return
    }
    Card(shape = Round, colors = CardDefaults.cardColors(CardColor)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Доступна версия ${release.name}", color = Lime, fontWeight = FontWeight.SemiBold)
            if (release.notes.isNotBlank()) Text(release.notes, color = Subtle, fontSize = 13.sp)
            // The bar appears only while a download progress value exists.
            updates.downloadProgress?.let { value -> LinearProgressIndicator({ value }, Modifier.fillMaxWidth()) }
            if (updates.status.isNotBlank()) Text(updates.status, color = Subtle, fontSize = 13.sp)
            // Disabled while busy so a second install cannot start mid-run.
            Button(updates::installUpdate, enabled = !updates.busy) {
                Text("Обновить")
            }
        }
    }
}
