/*
 * Shows a related thought's title as plain text within a row.
 */
package personal.dayline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.relatedTitleContent(related: Thought) {
    Text(related.title)
}
