/*
 * Chooses the search field's label from the current ThoughtList; reading listState.value inside
 * Content makes the label recompose whenever the selected list changes.
 */
package personal.dayline

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Suppress("LabelName")
internal class ListSearchLabel(
    private val listState: MutableState<ThoughtList>,
) {
    @Composable
    fun Content() {
        Text(
            when (listState.value) {
                ThoughtList.Ideas -> "Поиск по мыслям"
                ThoughtList.Recordings -> "Поиск по записям"
                ThoughtList.Summaries -> "Поиск по сводкам"
            },
        )
    }
}
