package personal.dayline

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.unit.dp
import java.time.LocalDate

private val TextColor = Color(0xFFE6F0DF)
internal val Subtle = Color(0xFF9BB2A6)
internal val Lime = Color(0xFFC9EF80)

// Draws the weight chart: three horizontal grid lines, then either a single dot or a
// line through all points, revealed from the left by the animation progress.
private fun drawWeightChart(
    history: List<Pair<LocalDate, Double>>,
    animatedChartProgress: Animatable<Float, AnimationVector1D>,
    minWeight: Double,
    maxWeight: Double,
    drawScope: DrawScope,
) {
    with(drawScope) {
        val pad = 6.dp.toPx()
        val w = size.width - pad * 2
        // history must be non-empty, since first() and last() throw otherwise. The x offsets
        // assume entries are sorted by date.
        val firstDay = history.first().first.toEpochDay()
        val lastDay = history.last().first.toEpochDay()
        // At least 1 so same-day first and last entries don't divide by zero. With entries 10 days
        // apart, span is 10 and day 5 lands at pad + w/2.
        val span = (lastDay - firstDay).coerceAtLeast(1L)

        for (i in 1..3) {
            // Grid lines sit at quarter heights, so a 400px canvas gets lines at 100, 200 and 300.
            val y = size.height * i / 4
            drawLine(Subtle.copy(alpha = 0.18f), start = Offset(0f, y), end = Offset(size.width, y), strokeWidth = 1f)
        }

        // Maps a date to x by its day offset and a weight to y within the min/max range.
        fun point(date: LocalDate, kg: Double): Offset {
            val x = if (history.size == 1) size.width / 2f else pad + (date.toEpochDay() - firstDay) * w / span
            // Screen y grows downward, so the fraction is inverted: maxWeight maps to the top pad
            // and minWeight to the bottom.
            val y = pad + (size.height - pad * 2) * (1f - ((kg - minWeight) / (maxWeight - minWeight)).toFloat())
            return Offset(x, y)
        }

        val points = history.map { point(it.first, it.second) }
        if (points.size == 1) {
            drawCircle(Lime, radius = 5.dp.toPx(), center = points.first())
            return
        }

        val progress = animatedChartProgress.value
        val revealWidth = size.width * progress
        fun pointToPath(): Path = Path().apply {
            moveTo(points.first().x, points.first().y)
            points.drop(1).forEach { lineTo(it.x, it.y) }
        }
        // Clipping gives the left-to-right reveal. Progress 0 shows nothing and 1 shows the whole
        // line and its dots.
        clipRect(left = 0f, top = 0f, right = revealWidth, bottom = size.height) {
            val smoothPath = pointToPath()
            drawPath(path = smoothPath, color = Lime, style = Stroke(width = 2.4.dp.toPx()))
            points.forEach { p -> drawCircle(TextColor.copy(alpha = 0.75f), radius = 3.dp.toPx(), center = p) }
        }
    }
}
