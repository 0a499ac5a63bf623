/*
 * The states a step count screen can show: five fixed states, plus Ready with nullable today and
 * week counts and a phoneCanCount flag.
 */
package personal.dayline

sealed interface StepsState {
    data object Loading : StepsState
    data object Unavailable : StepsState
    data object NeedsProvider : StepsState
    data object NeedsAccess : StepsState
    data object Failed : StepsState
    data class Ready(
        val today: Long?,
        val week: Long?,
        val phoneCanCount: Boolean
    ) : StepsState
}
