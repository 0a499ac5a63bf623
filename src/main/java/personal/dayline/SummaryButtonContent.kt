/*
 * Draws the summary request button for one tag with any error text below it. It shares two mutable
 * states with the caller: a busy flag and an error message.
 */
package personal.dayline

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SummaryButtonContent(
    private val state: DiaryState,
    private val tag: String,
    private val requestingSummary: MutableState<Boolean>,
    private val summaryError: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        OutlinedButton(
            onClick = remember(state, tag) { {
                // A click marks the request busy and clears the old error before asking the state
                // for a summary of this tag.
                requestingSummary.value = true
                summaryError.value = ""
                // The callback always clears the busy flag; a non-null error shows its message or
                // a fallback text, and null leaves the error empty.
                state.requestSummary(tag) { e ->
                    requestingSummary.value = false
                    summaryError.value = if (e != null) e.message ?: "Не удалось сохранить запрос" else ""
                }
            } },
            // Disabled while a request runs or an automatic summary is already queued
            enabled = !requestingSummary.value && state.pending.none { it.kind == "summary" && it.automatic },
            content = { SummaryLabel() },
        )
        val error = summaryError.value
        // A blank error means nothing to show, so text appears only after a failed request.
        if (error.isNotBlank()) Text(error, style = MaterialTheme.typography.bodySmall)
    }
}
