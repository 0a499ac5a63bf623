/*
 * Shows a single right-pointing angle quote; usable only within a RowScope.
 */
package personal.dayline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.NextLabel() {
    Text("›")
}
