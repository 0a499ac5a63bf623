/*
 * Shows each tag from the thoughts index as a horizontally scrolling row of filter chips that
 * share one selected-tag state. An empty string in that state means no tag is chosen.
 */
package personal.dayline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

internal class TagRowContent(
    private val index: ThoughtsIndex,
    private val selectedTag: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            content = remember(index, selectedTag) {
                {
                    // Each tag gets one chip, and remember keyed on index and selectedTag reuses
                    // this content while both stay the same.
                    items(index.tags) { tag -> TagChip(tag, selectedTag) }
                }
            },
        )
    }
}

// Tapping the chosen tag again clears the choice, so every thought shows again.
@Composable
private fun TagChip(tag: String, selectedTag: MutableState<String>) {
    FilterChip(
        selected = selectedTag.value == tag,
        onClick = { selectedTag.value = if (selectedTag.value == tag) "" else tag },
        label = { Text("#$tag") },
    )
}

