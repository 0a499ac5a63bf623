/*
 * Shows the fixed Russian word for "skip"; usable only within a RowScope.
 */
package personal.dayline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.SkipLabel() {
    Text("Пропустить")
}
