package personal.dayline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Drops a job and its file from its card.
 */
@Composable
fun RowScope.DiscardLabel() {
    Text("Удалить")
}
