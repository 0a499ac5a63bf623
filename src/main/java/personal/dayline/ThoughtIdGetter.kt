/*
 * Function object mapping each thought to its id string.
 */
package personal.dayline

internal object ThoughtIdGetter : (Thought) -> String {
    override fun invoke(thought: Thought): String = thought.id
}
