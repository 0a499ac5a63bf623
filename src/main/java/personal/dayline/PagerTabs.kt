/*
 * Draws one tab per pager page with fixed titles. Selection follows pager.currentPage, and tapping
 * a tab scrolls the pager to that page with animation.
 */
package personal.dayline

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun PagerTabs(pager: PagerState, scope: CoroutineScope) {
    // The list index is used as the page index, so the title order must match the pager's page
    // order.
    listOf("Активность", "Еда и вес", "Мысли").forEachIndexed { index, title ->
        val onClick: () -> Unit = remember(scope, pager, index) {
            { scope.launch { pager.animateScrollToPage(index) } }
        }
        // animateScrollToPage suspends, so the click handler launches it in the supplied scope.
        // The title is kept to one line and ellipsized so that long labels do not wrap.
        Tab(
            selected = pager.currentPage == index,
            onClick = onClick,
            content = {
                Text(
                    text = title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(vertical = 14.dp),
                )
            },
        )
    }
}
