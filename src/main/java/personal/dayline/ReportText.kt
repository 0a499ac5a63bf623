/*
 * Carries report text, which may be null, plus optional pending state.
 */
package personal.dayline

/**
 * By default pending is null and hasInput is true.
 */
data class ReportText(
    val text: String?,
    val pending: Pending? = null,
    val hasInput: Boolean = true,
)
