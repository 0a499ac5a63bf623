/*
 * Builds all views once, from a fixed list of entries. Each entry gives one session thought, each
 * of its result cards gives an idea, and sessions are split by entry kind.
 */
package personal.dayline

internal class ThoughtsIndex(val entries: List<Entry>) {
    val sessions = entries.map { e ->
        Thought(e, null, string(e.result, "title"), string(e.result, "monologue"), emptyList(), strings(e.result, "sources"))
    }
    val ideas = entries.flatMap { e ->
        array(e.result, "cards").map { c ->
            Thought(e, string(c, "id"), string(c, "title"), string(c, "body"), strings(c, "tags"), strings(c, "links"))
        }
    }
    /**
     * On duplicate ids, associateBy keeps the last one, so an idea replaces a session that has the
     * same id.
     */
    val byId = (sessions + ideas).associateBy { it.id }
    val tags = ideas.flatMap { it.tags }.distinct().sorted()
    val recordings = sessions.filter { it.entry.kind == "thought" }
    val summaries = sessions.filter { it.entry.kind == "summary" }
}
