/*
 * Click callback that marks one thought as opened by storing its id in shared state.
 */
package personal.dayline

import androidx.compose.runtime.MutableState

internal class OpenThoughtAction(
    private val thought: Thought,
    private val openedState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        openedState.value = thought.id
    }
}
