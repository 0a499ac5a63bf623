/*
 * Reloads pending jobs and entries, giving each database read its previous list.
 */
package personal.dayline

import kotlin.Pair

internal fun refreshSnapshot(
    state: DiaryState,
    previousPending: List<Pending>,
    previousEntries: List<Entry>,
): Pair<List<Pending>, List<Entry>> =
    state.db.pending(previousPending) to state.db.entries(previousEntries)
