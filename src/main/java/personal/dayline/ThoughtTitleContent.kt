/*
 * Shows a thought's title either as an editable outlined field bound to shared state or as
 * read-only highlighted text.
 */
package personal.dayline

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun thoughtTitleContent(
    choice: Thought,
    editing: MutableState<Boolean>,
    title: MutableState<String>,
    query: MutableState<String>,
) {
    // Typing writes only to title, never to choice.title.
    if (editing.value) {
        OutlinedTextField(title.value, { title.value = it }, label = { Text("Заголовок") })
    } else {
        // Highlighting follows the current query value.
        Text(highlightThought(choice.title, query.value))
    }
}
