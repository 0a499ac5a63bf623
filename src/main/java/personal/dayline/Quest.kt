package personal.dayline

// A quest matches an entry whose workout exercise contains any of its tokens.
data class Quest(
    val id: String,
    val title: String,
    val tokens: List<String>,
    val measure: String,
    val minimum: Double,
    val access: String,
) {
    fun matches(entry: Entry): Boolean {
        val text = workoutExercise(entry.result)
        // Case-sensitive substring test; a quest with no tokens never matches.
        return tokens.any { text.contains(it) }
    }
}
