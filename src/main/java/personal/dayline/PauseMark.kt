/*
 * Pairs a calendar day with an ActivityMark.
 */
package personal.dayline

import java.time.LocalDate

data class PauseMark(val day: LocalDate, val mark: ActivityMark)
