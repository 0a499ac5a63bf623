/*
 * Data record tying an id, date and kind string to a JSON result object.
 */
package personal.dayline

import java.time.LocalDate
import org.json.JSONObject

data class Entry(
    val id: String,
    val date: LocalDate,
    val kind: String,
    val result: JSONObject,
)
