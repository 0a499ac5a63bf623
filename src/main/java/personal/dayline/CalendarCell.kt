package personal.dayline

import java.time.LocalDate

/**
 * One cell of the monthly calendar grid: a date plus the mark it shows.
 * [inMonth] is false for leading/trailing days borrowed from neighbouring months.
 */
internal data class CalendarCell(
    val date: LocalDate,
    val inMonth: Boolean,
    val today: Boolean,
    val mark: ActivityMark,
    val gold: Boolean,
)
