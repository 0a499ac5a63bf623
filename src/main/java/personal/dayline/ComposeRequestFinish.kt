/*
 * Finishes a capture request: queues it on the IO dispatcher, then on success optionally flags it
 * for review and refreshes the diary state.
 */
package personal.dayline

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun composeRequestFinish(
    state: DiaryState,
    id: String,
    photo: File?,
    audio: File?,
    kind: String,
    payload: JSONObject,
    handoff: File,
    job: Pending,
    text: String,
    confirm: Boolean,
    complete: (Throwable?) -> Unit,
) {
    val queued = withContext(Dispatchers.IO) { composeRequestWork(state, id, photo, audio, kind, payload, handoff, job, text) }
    if (queued.isSuccess) {
        if (confirm) state.requestedReview = id
        state.refresh()
    }
    // A failure is recorded as a diagnostic under its exception class name, then handed to
    // complete, which gets null on success.
    queued.exceptionOrNull()?.let { error ->
        recordDiagnostic(state.activity, kind, "capture", error.javaClass.simpleName)
    }
    complete(queued.exceptionOrNull())
}
