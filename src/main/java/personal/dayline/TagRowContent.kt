package personal.dayline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

/**
 * Exposes a horizontal row of tag chips as an item body, with every chip sharing one selected-tag
 * state.
 */
internal class TagRowContent(
    private val index: ThoughtsIndex,
    private val selectedTag: MutableState<String>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            content = remember(index, selectedTag) {
                {
                    val tags = index.tags
                    items(tags) { tag -> TagChip(tag, selectedTag) }
                }
            },
        )
    }
}
