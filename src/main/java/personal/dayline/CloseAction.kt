package personal.dayline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Closes a celebration.
 */
@Composable
fun RowScope.CloseAction() {
    Text("Закрыть")
}
