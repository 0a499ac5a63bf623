/*
 * One pending entry for a date, with its kind, file, optional review data and problem text.
 */
package personal.dayline

import java.time.LocalDate

import org.json.JSONObject

data class Pending(
    val id: String,
    val date: LocalDate,
    val kind: String,
    val file: String,
    val automatic: Boolean = false,
    val review: JSONObject? = null,
    val problem: String? = null,
    val confirm: Boolean = false,
)
