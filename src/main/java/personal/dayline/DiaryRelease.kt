/*
 * Immutable value record of one release; data class equality compares all five properties.
 */
package personal.dayline

data class DiaryRelease(
    val version: Long,
    val name: String,
    val notes: String,
    val size: Long,
    val digest: String,
)
