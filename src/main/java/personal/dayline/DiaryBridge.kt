/*
 * Sends requests to a remote bridge by handing the base address, token, a path and, where needed,
 * a temporary body file to bridgeRequest. reconcileNotes sends every entry's note references in
 * batches and applies only replies that still match the local version.
 */
package personal.dayline

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class DiaryBridge(private val base: String, private val token: String) {
    fun health() = bridgeRequest(base, token, "/health")

    fun submit(file: File, retry: Boolean = false) = bridgeRequest(
        base, token, if (retry) "/jobs?retry=1" else "/jobs", file
    )

    fun result(id: String) = bridgeRequest(base, token, "/jobs/$id")

    fun acknowledge(id: String, directory: File) {
        // The temporary file carries the empty JSON body, and the finally block deletes it even if
        // the request throws.
        val file = File.createTempFile("ack-", ".json", directory)
        try {
            file.writeText("{}")
            bridgeRequest(base, token, "/jobs/$id/ack", file)
        } finally {
            file.delete()
        }
    }

    fun reconcileNotes(db: DiaryDb, directory: File) {
        val references = db.entries().flatMap(::entryNotes)
        // With 45 references this makes three requests of 20, 20 and 5; with no references it
        // makes none.
        for (batch in references.chunked(20)) {
            // If an id appears twice in a batch, the later reference replaces the earlier one.
            val byId = batch.associateBy { it.id }
            val file = File.createTempFile("notes-", ".json", directory)
            try {
                val body = JSONObject().put("notes", JSONArray(batch.map {
                    it.version.json().put("id", it.id)
                })).toString()
                file.writeText(body)
                val response = bridgeRequest(base, token, "/notes/sync", file)
                array(response, "notes").forEach { item ->
                    val ref = byId[string(item, "id")] ?: return@forEach
                    val expected = string(item, "expected")
                    if (expected != ref.version.hash) return@forEach
                    val current = noteVersion(item.getJSONObject("current"))
                    val history = array(item, "history").map(::noteVersion)
                    db.applyNote(ref, current, history)
                }
            } finally {
                file.delete()
            }
        }
    }
}
