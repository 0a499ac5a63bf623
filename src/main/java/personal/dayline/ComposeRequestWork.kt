/*
 * Writes a capture's JSON payload to the handoff file and queues its job, holding captureWriteLock
 * across the stored-id check and the writes. Photo and audio go in as Base64, and thought kinds
 * also get candidate cards; any failure comes back as a failed Result.
 */
package personal.dayline

import android.util.Base64

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

internal fun composeRequestWork(
    state: DiaryState,
    id: String,
    photo: File?,
    audio: File?,
    kind: String,
    payload: JSONObject,
    handoff: File,
    job: Pending,
    text: String,
): Result<Unit> = synchronized(captureWriteLock) {
    runCatching {
        // An id already stored is skipped: nothing is written, and the result is still success.
        if (!state.db.containsCapture(id)) {
            try {
                photo?.let { payload.put("photo", Base64.encodeToString(jpeg(it), Base64.NO_WRAP)) }
                audio?.let {
                    // Audio over 12,582,912 bytes fails here, before it is read into memory.
                    if (it.length() > 12_582_912L) {
                        throw IllegalArgumentException("Голосовая запись слишком длинная для отправки")
                    }
                    payload.put("audio", Base64.encodeToString(it.readBytes(), Base64.NO_WRAP))
                }
                if (isThought(kind)) {
                    // Up to 30 cards with non-blank ids, walking entries from last to first; for
                    // summary, only cards with a tag equal to the trimmed text, ignoring case.
                    val candidates = JSONArray(
                        state.db.entries().asReversed().asSequence()
                            .flatMap { e -> array(e.result, "cards").asSequence() }
                            .filter { c ->
                                when (kind) {
                                    "summary" -> c.optJSONArray("tags")?.let { tags -> (0 until tags.length()).any { tags.optString(it).equals(text.trim(), true) } } == true
                                    else -> true
                                }
                            }
                            .filter { string(it, "id").isNotBlank() }
                            .take(30)
                            .map { c ->
                                JSONObject()
                                    .put("id", string(c, "id"))
                                    .put("title", string(c, "title").take(100))
                                    .put("body", string(c, "body").take(260))
                                    .put("tags", c.optJSONArray("tags"))
                            }
                            .toList(),
                    )
                    payload.put("candidates", candidates)
                }
                handoff.writeText(payload.toString())
                state.db.queue(job)
            } catch (error: Exception) {
                // Deleting the handoff on failure leaves no file behind for a job that was not
                // queued.
                handoff.delete()
                throw error
            }
            scheduleDiarySync(state.activity, true, true)
        }
        Unit
    }
}
