package personal.dayline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Retries a failed job from its card.
 */
@Composable
fun RowScope.SendLabel() {
    Text("Отправить снова")
}
