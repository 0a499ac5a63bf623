package personal.dayline

/**
 * One food row as the review dialog hands it back; the numbers follow the order of metrics.
 */
data class ReviewRow(
    val name: String,
    val energy: Double,
    val protein: Double,
    val fat: Double,
    val carbs: Double,
)
