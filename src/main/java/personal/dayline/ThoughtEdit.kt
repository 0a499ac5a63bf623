/*
 * Applies a new note version stamped with the current time and returns applyNote's result.
 */
package personal.dayline

internal fun applyThoughtEdit(state: DiaryState, ref: NoteRef, title: String, body: String): Boolean =
    state.db.applyNote(
        ref,
        makeNoteVersion(title, body, System.currentTimeMillis()),
    )
