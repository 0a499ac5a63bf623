package personal.dayline

// Step progress as hearts and a fraction.
data class StepProgress(val hearts: Long, val fraction: Float)
