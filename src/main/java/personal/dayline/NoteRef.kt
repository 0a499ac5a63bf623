package personal.dayline

/**
 * Pairs a note's location with the version snapshot held for it.
 */
data class NoteRef(val entryId: String, val id: String, val isCard: Boolean, val version: NoteVersion)
