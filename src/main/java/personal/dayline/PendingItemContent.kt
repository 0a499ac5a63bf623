/*
 * Builds an indexed lazy-list item lambda that looks up the pending entry at that index and
 * renders it inside a card.
 */
package personal.dayline

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import java.time.format.DateTimeFormatter

fun pendingItemContent(
    items: List<Pending>,
    state: DiaryState,
    dateFormat: DateTimeFormatter,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val pending: Pending = items[index]
    Card {
        // The result of PendingJobCard is invoked with the Card's ColumnScope receiver.
        PendingJobCard(pending, state, dateFormat)(this)
    }
}
