/*
 * A WorkManager worker empties the local queue of pending entries. Under a process-wide lock it
 * gets a token and reads the service's health flags. It then stages weekly reports, uploads
 * automatic drafts in priority order, and polls each upload until it reports done, error or retry,
 * or until a seven-minute deadline passes. finish saves each result or sends it to review. The
 * top-level helpers enqueue an hourly run and an optional one-off run, both needing a connected
 * network, and let the main activity refresh when either run changes.
 */
package personal.dayline

import android.content.Context
import android.os.SystemClock
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

/**
 * Uploads pending diary entries to the diary service and applies the processed results.
 */
class DiarySync(context: Context, params: WorkerParameters) : Worker(context, params) {
    /**
     * The whole run holds syncLock, so the hourly and on-open workers cannot work on the queue at
     * the same time. A stopped worker, or a false canSendDiary, ends the run with success rather
     * than failure.
     */
    override fun doWork(): Result {
        return synchronized(syncLock) {
        if (isStopped) return Result.success()
        if (!canSendDiary(applicationContext)) return Result.success()
        val preferences = applicationContext.getSharedPreferences("diary", Context.MODE_PRIVATE)
        // If activation fails with HTTP 403, the run ends as a success, so a refused token is not
        // retried over and over. Any other exception is recorded and the run is retried.
        val token = try {
            PublicActivation.activate(applicationContext)
        } catch (error: Exception) {
            recordDiagnostic(applicationContext, "queue", "activation", error.javaClass.simpleName)
            return if (error is DiaryHttpException && error.code == 403) {
                Result.success()
            } else Result.retry()
        }
        val service = "https://diary-service.example"
        if (service.isBlank() || token.isBlank()) return Result.success()
        DiaryDb(applicationContext).use { database ->
            val bridge = DiaryBridge(service, token)
            // The directory is created here because acknowledge and reconcileNotes both receive
            // it.
            val captureDirectory = File(applicationContext.filesDir, "capture").apply { mkdirs() }
            val currentWeek = latestClosedWeek()
            // week_requested holds a date in LocalDate.parse format. When it is absent, no extra
            // week is staged.
            val requestedWeek = preferences.getString("week_requested", null)?.let(LocalDate::parse)
            val queue = database.pending()
            // Workout ratings are never uploaded. They leave the queue, along with their draft
            // files, before anything is counted or sent.
            queue.filter { it.kind == "workout_rating" }.forEach {
                database.removePending(it.id)
                File(it.file).delete()
            }
            // This counts from the snapshot taken before the purge, but ratings are excluded
            // anyway. For example, three automatic food entries plus one rating give a backlog of
            // 3.
            val backlog = queue.count { it.automatic && it.kind != "workout_rating" }
            if (backlog > 0) CaptureDiagnostics.append(applicationContext, "Синхронизация · в очереди $backlog")
        return try {
            val health = try {
                bridge.health()
            } catch (error: Exception) {
                // An interruption restores the thread's interrupt flag and ends the run quietly,
                // without recording a diagnostic.
                if (error is InterruptedException) {
                    Thread.currentThread().interrupt()
                    return Result.success()
                }
                recordDiagnostic(applicationContext, "queue", "connection", error.javaClass.simpleName)
                return if (error is DiaryHttpException && error.code == 403) Result.success() else Result.retry()
            }
            // If ok is missing or false, nothing is sent. The weekly and workouts flags gate the
            // later steps.
            if (!health.optBoolean("ok")) return Result.success()
            if (health.optBoolean("weekly")) {
                val refresh = preferences.getString("week_refresh", null)?.let(LocalDate::parse)
                // Up to three weeks are staged, and distinct stops a week from being staged twice.
                // If the current week equals week_refresh, one call is made, with the refresh flag
                // set to true.
                listOf(currentWeek, requestedWeek, refresh)
                    .filterNotNull()
                    .distinct()
                    .forEach { week ->
                        stageWeekReports(database, applicationContext, week, refresh == week)
                    }
                // week_refresh is removed after staging, so a forced refresh happens once.
                // week_requested is kept.
                if (refresh != null) preferences.edit().remove("week_refresh").apply()
            }

            // active holds the uploaded entries that still await a result. attemptedInRun stops an
            // entry from being uploaded twice in one run, even after a "retry" status.
            val active = mutableListOf<Pending>()
            val attemptedInRun = mutableSetOf<String>()
            fun submitNew() {
                // The database is re-read on each call, so entries queued while polling are picked
                // up. sortedBy is stable, so entries of the same rank keep their database order.
                val candidates = database.pending()
                    .filter { it.automatic && it.kind != "workout_rating" && it.id !in attemptedInRun }
                    .sortedBy { pending ->
                        when (pending.kind) {
                            "weight", "food" -> 0
                            "workout" -> 1
                            "summary", "thought" -> 2
                            else -> 3
                        }
                    }
                candidates.forEach { pending ->
                    if (isStopped || !canSendDiary(applicationContext)) return
                    if (pending.kind == "workout" && !health.optBoolean("workouts")) return@forEach
                    if (isWeekReport(pending.kind) && !health.optBoolean("weekly")) return@forEach
                    // The entry is marked as attempted before the file check, so a missing draft
                    // is sent to review once and not checked again.
                    attemptedInRun += pending.id
                    val file = File(pending.file)
                    if (!file.isFile) {
                        database.markReview(pending.id, null, "Файл черновика не найден")
                        return@forEach
                    }
                    try {
                        // The retry:<id> flag tells submit to send a bundle. It is cleared only
                        // after a submit succeeds.
                        val bundleKey = "retry:${pending.id}"
                        val hasBundle = preferences.getBoolean(bundleKey, false)
                        bridge.submit(file, hasBundle)
                        if (hasBundle) preferences.edit().remove(bundleKey).apply()
                        active += pending
                    } catch (error: DiaryHttpException) {
                        recordDiagnostic(applicationContext, pending.kind, "upload", "HTTP_${error.code}")
                        // Codes 400 and 413 reject this entry alone, so it goes to review and the
                        // loop moves on. Any other HTTP code stops the batch and leaves the
                        // remaining candidates for a later call. Non-HTTP exceptions reach the
                        // outer catch.
                        if (error.code == 400 || error.code == 413) {
                            database.markReview(pending.id, null, error.message ?: "Не удалось отправить запись")
                            return@forEach
                        }
                        return
                    }
                }
            }

            submitNew()
            // Poll submitted entries for at most seven minutes per run.
            val deadline = SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(7)
            // Each pass submits new entries, polls every active one, then sleeps 1.5 s. Ignoring
            // request time, the 7-minute deadline allows about 420000 / 1500 = 280 passes.
            while (active.isNotEmpty()) {
                if (isStopped || !canSendDiary(applicationContext) || SystemClock.elapsedRealtime() >= deadline) break
                submitNew()
                val completed = active.iterator()
                while (completed.hasNext()) {
                    if (isStopped) break
                    val pending = completed.next()
                    val result = bridge.result(pending.id)
                    // An unknown status leaves the entry active, to be polled on the next pass.
                    // "retry" drops it from active, and attemptedInRun keeps it from being resent
                    // in this run.
                    when (string(result, "status")) {
                        "done" -> {
                            val data = result.getJSONObject("result")
                            finish(database, pending, data)
                            // Acknowledge only once the entry has left the automatic queue.
                            if (database.pending().none { it.id == pending.id && it.automatic }) {
                                runCatching { bridge.acknowledge(pending.id, captureDirectory) }
                            }
                            // Only the keys present are shown. For example,
                            // {"whisper":800,"processing":1500} becomes "food · Whisper 800 мс ·
                            // обработка 1500 мс".
                            result.optJSONObject("timing_ms")?.let { timing ->
                                val parts = listOf(
                                    "queue" to "очередь",
                                    "whisper" to "Whisper",
                                    "codex" to "Codex",
                                    "processing" to "обработка",
                                ).mapNotNull { (key, label) ->
                                    timing.takeIf { it.has(key) }?.let { "$label ${it.optLong(key)} мс" }
                                }
                                CaptureDiagnostics.append(
                                    applicationContext,
                                    "${pending.kind} · ${parts.joinToString(" · ")}"
                                )
                            }
                            completed.remove()
                        }
                        "error" -> {
                            // The stage and error type are recorded, and the entry goes to review
                            // with the server's error text or a default message.
                            recordDiagnostic(
                                applicationContext,
                                pending.kind,
                                string(result, "stage"),
                                string(result, "error_type"),
                            )
                            database.markReview(
                                pending.id,
                                null,
                                string(result, "error").ifBlank { "Нужна проверка" }
                            )
                            completed.remove()
                        }
                        "retry" -> completed.remove()
                    }
                }
                // The sleep happens only while work remains. An interrupt during the sleep reaches
                // the InterruptedException catch and ends the run with success.
                if (active.isNotEmpty() && !isStopped) Thread.sleep(1500)
            }
            // Weekly reports are staged again after the queue is drained, this time without the
            // refresh flag.
            if (health.optBoolean("weekly")) stageWeekReports(database, applicationContext, currentWeek)
            // Thoughts edited here or on the PC meet once the queue is done.
            bridge.reconcileNotes(database, captureDirectory)
            Result.success()
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            Result.success()
        } catch (error: Exception) {
            recordDiagnostic(applicationContext, "queue", "connection", error.javaClass.simpleName)
            // A connection failure follows the same 403 rule as activation: 403 ends as success,
            // anything else is retried.
            if (error is DiaryHttpException && error.code == 403) Result.success() else Result.retry()
        }
        }
        }
    }

    /**
     * A result takes one of three paths. Week reports need non-blank text, and workouts need at
     * least one named workout. Other kinds go through the confirm flag and canSaveAutomatically.
     * The draft file is deleted only when the save returns true.
     */
    private fun finish(database: DiaryDb, job: Pending, data: JSONObject) {
        if (isWeekReport(job.kind)) {
            if (string(data, "text").isBlank()) {
                database.markReview(job.id, null, "Нет текста отчёта")
                return
            }
            if (database.saveAutomatic(Entry(job.id, job.date, job.kind, data))) {
                File(job.file).delete()
            }
            return
        }
        if (job.kind == "workout") {
            val workouts = array(data, "workouts").filter { string(it, "name").isNotBlank() }
            if (workouts.isEmpty()) {
                database.markReview(job.id, null, "Не удалось разобрать тренировку")
                return
            }
            if (database.saveWorkouts(job, workouts)) File(job.file).delete()
            return
        }
        // Entries dated before today lose their message field before they are saved or sent to
        // review.
        if (job.date.isBefore(LocalDate.now())) data.remove("message")
        val needsManualPass = job.confirm || !canSaveAutomatically(job.kind, data)
        if (needsManualPass) {
            // The server's question, if present, overrides both default review messages.
            val message = when {
                job.confirm && canSaveAutomatically(job.kind, data) -> "Готово к подтверждению"
                else -> "Проверь данные записи"
            }
            database.markReview(job.id, data, string(data, "question").ifBlank { message })
        } else if (database.saveAutomatic(Entry(job.id, job.date, job.kind, data))) {
            File(job.file).delete()
        }
    }
}

private const val HOURLY_SYNC = "dayline-hourly"
private const val OPEN_SYNC = "dayline-open"
/**
 * Both work requests need a connected network of any type.
 */
private val syncConstraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
/**
 * doWork holds this lock for its entire run.
 */
internal val syncLock = Any()

/**
 * Returns true only when the active network reports Wi-Fi transport. A missing manager, network or
 * capabilities object gives false.
 */
fun onWifi(context: Context): Boolean {
    val manager = context.getSystemService(ConnectivityManager::class.java)
    val capabilities = manager?.getNetworkCapabilities(manager.activeNetwork)
    return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
}

fun scheduleDiarySync(context: Context, whenOpening: Boolean = false, afterCapture: Boolean = false) {
    val manager = WorkManager.getInstance(context)
    // KEEP leaves an existing hourly schedule untouched, so repeated calls do not reset its
    // period.
    manager.enqueueUniquePeriodicWork(
        HOURLY_SYNC,
        ExistingPeriodicWorkPolicy.KEEP,
        PeriodicWorkRequestBuilder<DiarySync>(1, TimeUnit.HOURS).setConstraints(syncConstraints).build(),
    )
    if (whenOpening) {
        manager.enqueueUniqueWork(
            OPEN_SYNC,
            if (afterCapture) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<DiarySync>().setConstraints(syncConstraints).build(),
        )
    }
}

fun observeDiarySync(activity: MainActivity, state: DiaryState) {
    val manager = WorkManager.getInstance(activity)
    // Both unique work names are observed for the lifetime of the activity, and any change in
    // their WorkInfo refreshes the state.
    listOf(HOURLY_SYNC, OPEN_SYNC).forEach { name ->
        manager.getWorkInfosForUniqueWorkLiveData(name).observe(activity) { state.refresh() }
    }
}

/**
 * Thoughts need only a non-blank monologue. For other kinds, a non-blank question forces review.
 * Weight must be between 1 and 800 kg, so 0.5 gives false. Food needs at least one item, and every
 * item needs a name and a non-negative energy_portion. All other kinds always need review.
 */
fun canSaveAutomatically(kind: String, data: JSONObject): Boolean = when {
    isThought(kind) -> string(data, "monologue").isNotBlank()
    string(data, "question").isNotBlank() -> false
    kind == "weight" -> number(data, "weight_kg")?.let { it >= 1 && it <= 800 } == true
    kind == "food" -> array(data, "items").isNotEmpty() && array(data, "items").all {
        string(it, "name").isNotBlank() && (number(it, "energy_portion")?.let { value -> value >= 0 } == true)
    }

    else -> false
}
