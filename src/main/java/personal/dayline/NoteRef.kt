package personal.dayline

/**
 * Pairs a note's location with the version snapshot held for it.
 */
data class NoteRef(val entryId: String, val id: String, val isCard: Boolean, val version: NoteVersion)

/**
 * The notes of a thought or summary entry: its own title and monologue, then each card of
 * "cards" that has an id. Other kinds hold no notes.
 */
internal fun entryNotes(entry: Entry): List<NoteRef> {
    if (!isThought(entry.kind)) return emptyList()
    val own = makeNoteVersion(string(entry.result, "title"), string(entry.result, "monologue"), entry.result.optLong("edited_at"))
    return listOf(NoteRef(entry.id, entry.id, false, own)) + array(entry.result, "cards")
        .filter { string(it, "id").isNotBlank() }
        .map { card ->
            NoteRef(entry.id, string(card, "id"), true, makeNoteVersion(string(card, "title"), string(card, "body"), card.optLong("edited_at")))
        }
}
