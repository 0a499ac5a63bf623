/*
 * Stores a workout edit; a false return from storeWorkoutEdit becomes a failed Result.
 */
package personal.dayline

import kotlin.Result

internal fun storeWorkoutEditResult(state: DiaryState, entry: Entry): Result<Unit> = runCatching {
    if (!state.db.storeWorkoutEdit(entry)) error("Тренировка уже удалена")
}
