package personal.dayline

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// The palette, the corner shape, the metric labels and the theme wrapper that applies them.

private val CanvasColor = Color(0xFF101A18)
/**
 * Colors are ARGB literals, and the leading FF makes each one fully opaque.
 */
private val CardColor = Color(0xFF1C2B27)
private val TextColor = Color(0xFFE6F0DF)
private val Subtle = Color(0xFF9BB2A6)
private val Lime = Color(0xFFC9EF80)
private val Gain = Color(0xFFFF978A)
private val Round = RoundedCornerShape(24.dp)
/**
 * The order is calories, protein, fat, carbohydrates.
 */
private val MetricLabels = listOf("Калории", "Белки", "Жиры", "Углеводы")

@Composable
fun DaylineTheme(content: @Composable () -> Unit) {
    // The scheme is always dark; slots not set here, such as secondary and error, keep the
    // darkColorScheme defaults.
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
