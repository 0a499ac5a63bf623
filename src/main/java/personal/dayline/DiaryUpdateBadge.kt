/*
 * Draws a download icon that shows a lime badge only when the given updates carry a non-null
 * release; otherwise the icon appears alone.
 */
package personal.dayline

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun DiaryUpdateBadge(updates: DiaryUpdates) {
    BadgedBox(
        badge = {
            if (updates.release != null) {
                // A Badge with no content renders as a small dot.
                Badge(containerColor = Lime)
            }
        },
        content = {
            Icon(Icons.Outlined.CloudDownload, contentDescription = null)
        },
    )
}
