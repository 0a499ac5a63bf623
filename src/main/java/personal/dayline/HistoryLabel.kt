/*
 * Shows the fixed Russian phrase for "version history"; usable only within a RowScope.
 */
package personal.dayline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.HistoryLabel() {
    Text("История версий")
}
