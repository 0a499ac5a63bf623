/*
 * Places two equal-width buttons side by side that open capture for the selected day, one of kind
 * "food" and one of kind "weight". Both pass the shared diary state and the mutable day holder to
 * openCapture.
 */
package personal.dayline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.Scale
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate

@Composable
internal fun RowScope.FoodAndWeightButtons(state: DiaryState, day: MutableState<LocalDate>) {
    // The lambda is remembered with state and day as keys, so the Button gets the same onClick
    // across recompositions until either key changes.
    val onFoodClick = remember(state, day) { { openCapture(state, day, "food") } }
    // weight(1f) on both buttons splits the row evenly, and heightIn keeps each at least 52dp
    // tall.
    Button(onClick = onFoodClick, modifier = Modifier.weight(1f).heightIn(min = 52.dp)) {
        Icon(Icons.Outlined.Restaurant, contentDescription = null)
        Text("Еда")
    }
    val onWeightClick = remember(state, day) { { openCapture(state, day, "weight") } }
    // The outlined style sets this button apart from the filled food button.
    OutlinedButton(onClick = onWeightClick, modifier = Modifier.weight(1f).heightIn(min = 52.dp)) {
        Icon(Icons.Outlined.Scale, contentDescription = null)
        Text("Вес")
    }
}
