package personal.dayline

/** Step/training signal behind a suggested activity level. */
data class ActivityEvidence(
    val stepDays: Int,
    val medianSteps: Long?,
    val trainingMinutes: Double,
    val suggested: EnergyActivity?,
)
