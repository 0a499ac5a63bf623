/*
 * Lets the user export the diary to a JSON file they choose and import one back, through the
 * system document pickers. The composable builds both launchers and returns a pair of triggers,
 * export first and import second. Each picked Uri goes to runDiaryBackup, which does the file and
 * database work on the IO dispatcher. It then sets a status message and, after a successful
 * import, refreshes the state.
 */
package personal.dayline

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@Composable
internal fun rememberDiaryBackup(state: DiaryState): Pair<() -> Unit, () -> Unit> {
    val scope = rememberCoroutineScope()
    val exportFile =
        rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/json")
        ) { uri ->
            if (uri != null) runDiaryBackup(scope, state, uri, true)
        }
    val importFile =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) runDiaryBackup(scope, state, uri, false)
        }
    // The export picker suggests a file name built from today's ISO date, and the import picker
    // accepts JSON or plain text.
    return { exportFile.launch("Dayline-${LocalDate.now()}.json") } to {
        importFile.launch(arrayOf("application/json", "text/plain"))
    }
}

private fun runDiaryBackup(scope: CoroutineScope, state: DiaryState, uri: Uri, export: Boolean) {
    scope.launch {
        // runCatching turns any thrown exception, including a failed require or a JSON error, into
        // a failure result, so neither direction crashes the scope.
        val result = withContext(Dispatchers.IO) {
            runCatching {
                val resolver = state.activity.contentResolver
                // use closes the database after either direction, including when an exception is
                // thrown.
                DiaryDb(state.activity).use { db ->
                    if (export) {
                        val entries = db.entries().map { JSONObject().put("id", it.id).put("date", it.date.toString()).put("kind", it.kind).put("result", it.result) }
                        // Step dates become ISO strings because JSON object keys must be strings;
                        // import parses them back with LocalDate.parse.
                        val steps = db.stepDays().mapKeys { it.key.toString() }
                        val root = JSONObject().put("format", 1).put("entries", JSONArray(entries)).put("steps", JSONObject(steps))
                        // A null stream from the resolver throws here and ends up as a failure
                        // result.
                        requireNotNull(resolver.openOutputStream(uri)).bufferedWriter().use { it.write(root.toString()) }
                    } else {
                        val text = requireNotNull(resolver.openInputStream(uri)).use { input ->
                            val output = ByteArrayOutputStream()
                            val buf = ByteArray(16_384)
                            while (true) {
                                // The size is checked before each write, so a chunk that would
                                // push the total past 33,554,432 bytes aborts the import.
                                val n = input.read(buf)
                                if (n < 0) break
                                // Refuse backup files larger than 32 MiB
                                require(output.size() + n <= 32 * 1_048_576)
                                output.write(buf, 0, n)
                            }
                            // The bytes are decoded as UTF-8.
                            output.toByteArray().decodeToString()
                        }
                        val root = JSONObject(text)
                        // Only format 1 is accepted, which matches what export writes.
                        require(root.getInt("format") == 1)
                        val entries = root.array("entries").map {
                            val kind = it.getString("kind")
                            require(kind in setOf("food", "weight", "workout", "thought", "summary", "fast") || isWeekReport(kind))
                            // An id must be 1 to 160 characters long; any invalid record fails the
                            // whole import before anything is merged.
                            val id = it.getString("id"); require(id.length in 1..160)
                            Entry(id, LocalDate.parse(it.getString("date")), kind, it.getJSONObject("result"))
                        }
                        val stepsJson = root.getJSONObject("steps")
                        // Negative step counts are rejected.
                        val steps = stepsJson.keys().asSequence().associate { LocalDate.parse(it) to stepsJson.getLong(it).also { v -> require(v >= 0) } }
                        db.mergeBackup(entries, steps)
                    }
                }
            }
        }
        // Only a successful import changes stored data, so only then is the state refreshed.
        if (result.isSuccess && !export) state.refresh()
        state.status = if (result.exceptionOrNull() != null) { if (export) "Не удалось экспортировать дневник" else "Не удалось прочитать файл Dayline" } else if (export) "Дневник экспортирован" else "Дневник импортирован"
    }
}
