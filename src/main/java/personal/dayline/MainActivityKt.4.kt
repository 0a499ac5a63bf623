package personal.dayline

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlin.math.abs

val CardColor = Color(0xFF1C2B27)
val Subtle = Color(0xFF9BB2A6)
val Lime = Color(0xFFC9EF80)
val Gain = Color(0xFFFF978A)
val Round = RoundedCornerShape(24.dp)

/**
 * Shows the latest weight, its change from the previous entry and a small trend chart over the last month.
 */
@Composable
fun WeightCard(entries: List<Entry>) {
    val today = LocalDate.now()
    // Entries dated after today are dropped. takeLast below treats the list order as
    // chronological.
    val data = weights(entries).filter { !it.first.isAfter(today) }
    val changePair = data.takeLast(2)
    // Latest minus previous weight. Null when there are fewer than two entries.
    val change = if (changePair.size == 2) changePair.last().second - changePair.first().second else null
    val arrow = when {
        change == null -> null
        // Differences under 0.05 kg count as unchanged, e.g. 70.04 after 70.0 shows "→".
        abs(change) < 0.05 -> "→"
        change < 0 -> "↓"
        else -> "↑"
    }
    val color = when (arrow) {
        "↓" -> Lime
        "↑" -> Gain
        else -> Subtle
    }
    // A 30-day window that includes today: today minus 29 days through today.
    val chartData = data.filter { !it.first.isBefore(today.minusDays(29)) && !it.first.isAfter(today) }
    // The 0.3 margins keep the range at least 0.6, so a single point or a flat series never
    // divides by zero. For example, weights 70.0–71.0 give a 69.7–71.3 scale.
    val minValue = (chartData.minOfOrNull { it.second } ?: 0.0) - 0.3
    val maxValue = (chartData.maxOfOrNull { it.second } ?: 1.0) + 0.3
    val drawProgress = remember { Animatable(0f) }
    // Keyed on data, so any change to the entries replays the reveal from zero.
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
            // A falling trend shifts the arrow down 4 dp and a rising one shifts it up.
            val arrowOffset = animateFloatAsState(targetValue = if (arrow == "↓") 4f else if (arrow == "↑") -4f else 0f, animationSpec = tween(500), label = "trend offset")
            if (arrow != null) {
                Text("$arrow", fontSize = 37.sp, color = color, modifier = Modifier.offset(y = arrowOffset.value.dp)
                    .background(color.copy(alpha = 0.12f), RoundedCornerShape(16.dp))
                    .padding(horizontal = 13.dp, vertical = 3.dp))
            }
        }
        if (chartData.isNotEmpty()) {
            Canvas(Modifier.fillMaxWidth().height(116.dp)) {
                // A single point gets stepX 0 and is drawn at the left edge.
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
        Text(
            when {
                // The empty case must be checked first, since change is also null then.
                data.isEmpty() -> "Добавь первый замер"; change == null -> "Первый замер"
                arrow == "→" -> "Без изменений с прошлого замера"
                else -> "${if (change > 0) "+" else "−"}${fmt(abs(change))} кг с прошлого замера"
            },
            fontSize = 13.sp, color = color
        )
    }
}
