/*
 * Supplies a date callback that returns null for every date.
 */
package personal.dayline

import java.time.LocalDate

internal val CalendarNoOpDate: (LocalDate) -> Nothing? = { null }
