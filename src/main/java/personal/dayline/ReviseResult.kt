/*
 * Rewrites a pending job's payload into a new file and swaps in the replacement job; the old file
 * is deleted only after both succeed.
 */
package personal.dayline

import java.io.File

import kotlin.Result

import org.json.JSONObject

internal fun reviseResult(job: Pending, id: String, answer: String, file: File, state: DiaryState, replacement: Pending): Result<Unit> = runCatching {
    try {
        val payload = JSONObject(File(job.file).readText()).apply {
            put("id", id)
            // Blank parts are dropped, so "a" plus "" gives "a", and "a" plus "b" gives "a\nb".
            put("text", listOf(string(this, "text"), answer).filter(String::isNotBlank).joinToString("\n"))
        }
        file.writeText(payload.toString())
        state.db.replacePending(job.id, replacement)
    } catch (error: Exception) {
        file.delete()
        throw error
    }
    File(job.file).delete()
    scheduleDiarySync(state.activity, true, true)
}
