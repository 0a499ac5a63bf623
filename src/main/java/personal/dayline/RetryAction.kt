package personal.dayline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Asks again for a report text that could not be fetched.
 */
@Composable
fun RowScope.RetryAction() {
    Text("Повторить")
}
