/*
 * Click callback that writes the tapped month into the shared selected-month state as a string, in
 * YearMonth's ISO year-month form.
 */
package personal.dayline

import androidx.compose.runtime.MutableState
import java.time.YearMonth

private class SelectMonthAction(
    private val current: Boolean,
    private val month: YearMonth,
    private val selectedMonthState: MutableState<String?>,
) : () -> Unit {
    // Tapping the already selected month clears the selection.
    override fun invoke() {
        selectedMonthState.value = if (current) null else month.toString()
    }
}
