/*
 * Draws one queued job as a row: a text column that takes the spare width, then buttons on the
 * right. The title joins a kind label, picked by whether the job's kind equals "summary", with the
 * job date in the given format. A job with a problem shows that problem and gains a send button,
 * while others show a fixed queue note. Both buttons get click handlers from small action classes
 * that call the shared diary state.
 */
package personal.dayline

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.format.DateTimeFormatter

internal class PendingJobCard(
    private val job: Pending,
    private val state: DiaryState,
    private val dateFormat: DateTimeFormatter,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                val kind = if (job.kind == "summary") "Сводка" else "Голосовая заметка"
                Text("$kind · ${job.date.format(dateFormat)}")
                Text(
                    job.problem ?: "Сохранено в очереди · обрабатывается через домашний ПК",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
            // Retry is offered only for jobs that failed
            if (job.problem != null) {
                TextButton(
                    onClick = remember(state, job) { SendJobAction(state, job) },
                    content = { SendLabel() },
                )
            }
            TextButton(
                onClick = remember(state, job) { DiscardJobAction(state, job) },
                content = { DiscardLabel() },
            )
        }
    }
}
