package personal.dayline

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Holds the current steps state; refresh() bumps a counter that observers can react to.
class StepsReading(val repository: StepsRepository) {

    /**
     * Starts as Loading until a caller assigns another state.
     */
    var value: StepsState by mutableStateOf<StepsState>(StepsState.Loading)

    var refreshCount by mutableIntStateOf(0)
        private set

    fun refresh() {
        // Bumps only the counter; value stays unchanged until assigned elsewhere.
        refreshCount++
    }
}
