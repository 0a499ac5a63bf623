/*
 * Carries calorie progress as a fill fraction, an optional ratio and an overflow flag.
 */
package personal.dayline

data class CalorieProgress(val fill: Float, val ratio: Double?, val overflow: Boolean)
