/*
 * Saves the entry with a null second argument; failures become a failed Result.
 */
package personal.dayline

import kotlin.Result

internal fun repeatWorkoutResult(state: DiaryState, entry: Entry): Result<Unit> = runCatching {
    state.db.save(entry, null)
}
