/*
 * Lays out the diary screen as a row holding a tab strip and a settings button, above a
 * horizontally paged area that fills the remaining space. The class keeps the pager state,
 * coroutine scope, diary data and selected day handed in by its creator, and Content passes them
 * on to PagerTabs, DiaryUpdateBadge and DiaryPage. The tab strip's selection and the pager read
 * the same PagerState, so the highlighted tab follows the current page. The button only sets
 * settings to true, so any reaction is up to whoever observes that state.
 */
package personal.dayline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.IconButton
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

internal class DiaryPagerContent(
    private val pager: PagerState,
    private val settings: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val updates: DiaryUpdates,
    private val state: DiaryState,
    private val steps: StepsReading,
    private val weeks: WeekCenter,
    private val day: MutableState<LocalDate>
) {
    @Composable
    fun Content() {
        // Padding by the union of system bars and display cutout keeps the tabs and pages out from
        // under the status bar, navigation bar and any notch.
        Column(
            modifier = Modifier.fillMaxSize().windowInsetsPadding(
                WindowInsets.systemBars.union(WindowInsets.displayCutout)
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight of 1 gives the tabs all the row width that the 42 dp button leaves.
                TabRow(
                    selectedTabIndex = pager.currentPage,
                    modifier = Modifier.weight(1f),
                    containerColor = CanvasColor,
                    contentColor = Lime,
                    tabs = { PagerTabs(pager, scope) }
                )
                IconButton(
                    onClick = { settings.value = true },
                    modifier = Modifier.width(42.dp)
                ) {
                    DiaryUpdateBadge(updates)
                }
            }
            // The weight of 1 gives the pager all the height below the row, and two pages on each
            // side of the visible one stay composed so neighbouring pages are ready when swiped
            // to.
            HorizontalPager(
                state = pager,
                modifier = Modifier.weight(1f).fillMaxWidth().testTag("diary-pages"),
                beyondViewportPageCount = 2,
                pageContent = { page -> DiaryPage(state, pager, steps, weeks, day, page) }
            )
        }
    }
}
