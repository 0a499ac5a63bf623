package personal.dayline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Dialog for checking a recognized entry or answering the recognizer's follow-up question.
@Composable
private fun Review(state: DiaryState, entry: Entry, job: Pending?) {
    val result = entry.result
    val items = array(result, "items")
    val question = string(result, "question")
    // Keyed on entry.id, so every field resets when another entry is shown but survives
    // recomposition and result updates for the same entry.
    val draft = remember(entry.id) { mutableStateOf("") }
    val correction = remember(entry.id) { mutableStateOf("") }
    val saved = remember(entry.id) { mutableStateOf(false) }
    // Removes the "—" that fmt can return, so the field does not start with a dash the user must
    // delete.
    val weight = remember(entry.id) { mutableStateOf(fmt(number(result, "weight_kg")).replace("—", "")) }
    val rows = remember(entry.id) {
        items.map { item ->
            mutableStateListOf(string(item, "name"), *metrics.map { fmt(number(item, "${it}_portion")).replace("—", "") }.toTypedArray())
        }
    }
    // Editable when there is no open question and something to check: food items or a weight entry.
    val editable = question.isBlank() && (items.isNotEmpty() || entry.kind == "weight")
    AlertDialog(
        onDismissRequest = state::cancelDraft,
        confirmButton = {
            val save: () -> Unit = {
                if (!saved.value) {
                    // Set before confirm so a second tap cannot confirm twice; it also disables
                    // the button.
                    saved.value = true
                    // A comma is swapped for a dot so "1,5" parses as 1.5. Unparsable nutrients
                    // save as 0.0 and an unparsable weight as null. row[1..4] follow the order of
                    // metrics.
                    state.confirm(entry, rows.map { row ->
                        ReviewRow(row[0], row[1].replace(",", ".").toDoubleOrNull() ?: 0.0, row[2].replace(",", ".").toDoubleOrNull() ?: 0.0, row[3].replace(",", ".").toDoubleOrNull() ?: 0.0, row[4].replace(",", ".").toDoubleOrNull() ?: 0.0)
                    }, weight.value.replace(",", ".").toDoubleOrNull())
                }
            }
            TextButton(
                onClick = when {
                    // Order matters: an open question wins, then any typed correction, then
                    // deletion when nothing is editable. The labels below must keep the same
                    // order.
                    question.isNotBlank() -> ({ state.reply(entry, draft.value) })
                    correction.value.isNotBlank() -> ({ state.correct(entry, correction.value) })
                    !editable -> ({ state.delete(entry) })
                    else -> save
                },
                enabled = job == null && if (question.isNotBlank()) draft.value.isNotBlank() else !saved.value,
            ) {
                Text(
                    when {
                        question.isNotBlank() -> "Ответить"
                        correction.value.isNotBlank() -> "Исправить"
                        !editable -> "Удалить"
                        else -> "Сохранить"
                    },
                )
            }
        },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Delete is hidden while a job is pending.
                if (job == null) TextButton(onClick = { state.delete(entry) }, content = { Text("Удалить") })
                TextButton(onClick = state::cancelDraft, content = { Text("Отмена") })
            }
        },
        title = { Text(if (question.isNotBlank()) "Уточнение" else "Проверка записи") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (question.isNotBlank()) {
                    Text(question, fontWeight = FontWeight.Bold)
                    OutlinedTextField(draft.value, { draft.value = it }, label = { Text("Ответ") }, modifier = Modifier.fillMaxWidth())
                } else if (items.isEmpty() && entry.kind != "weight") {
                    Text(correction.value.ifBlank { "Распознавание не нашло еду или вес." })
                } else {
                    // A weight entry without food items gets only the weight field.
                    if (entry.kind == "weight" && items.isEmpty()) {
                        OutlinedTextField(weight.value, { weight.value = it }, label = { Text("Вес, кг") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    } else {
                        rows.forEachIndexed { index, row ->
                            OutlinedTextField(row[0], { row[0] = it }, label = { Text("Блюдо ${index + 1}") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Labels map onto row[1..4], so their order must match metrics.
                                listOf("Ккал", "Б", "У", "Ж").forEachIndexed { metric, label ->
                                    OutlinedTextField(row[metric + 1], { row[metric + 1] = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.weight(1f))
                                }
                            }
                        }
                        OutlinedTextField(weight.value, { weight.value = it }, label = { Text("Вес, кг") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    }
                    // Any text here turns the confirm button from save into correct.
                    OutlinedTextField(correction.value, { correction.value = it }, label = { Text("Исправление") }, modifier = Modifier.fillMaxWidth())
                }
            }
        },
    )
}
