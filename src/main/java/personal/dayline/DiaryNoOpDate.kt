/*
 * Holds a file-private date callback that returns null for every date.
 */
package personal.dayline

import java.time.LocalDate

private val DiaryNoOpDate: (LocalDate) -> Nothing? = { null }
