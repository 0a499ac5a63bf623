/*
 * Holds the diary's Compose-observable UI state (entries, pending capture jobs, the open draft,
 * bridge and nutrition settings), with settings read from and written to shared preferences. User
 * actions write through `db` and then call `refresh`, which reloads pending jobs and entries on
 * the IO dispatcher and may open a review that `requestedReview` points at. Capture requests
 * become JSON handoff files in `capture` plus a `Pending` row, and `scheduleDiarySync` carries
 * them on. `selectedFoodItem` links `openFoodItem` to `log` and `delete`: one item is opened, then
 * merged back or removed, and the index is cleared. Health checks run on a single-thread executor
 * and report back on the UI thread.
 */
package personal.dayline

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Owns capture requests, bridge verification, settings, and UI state. */
class DiaryState(val activity: MainActivity) {
    val db = DiaryDb(activity)
    private val prefs = activity.getSharedPreferences("diary", Context.MODE_PRIVATE)
    /**
     * A single thread runs the `verifyConnection` checks one at a time, in the order they are
     * submitted, off the main thread.
     */
    private val network = Executors.newSingleThreadExecutor()
    /**
     * The directory is created at construction and holds handoff files named after each request
     * id.
     */
    val capture = File(activity.filesDir, "capture").apply { mkdirs() }
    var entries by mutableStateOf<List<Entry>>(emptyList())
    var pending by mutableStateOf<List<Pending>>(emptyList())
    /**
     * Becomes true only when the first `refresh` coroutine has finished.
     */
    var initialized by mutableStateOf(false); private set
    var endpoint by mutableStateOf(prefs.getString("endpoint", null) ?: "https://diary-bridge.example")
    var token by mutableStateOf(prefs.getString("token", "") ?: "")
    var factor by mutableStateOf(prefs.getString("factor", "") ?: "")
    var kcalGoal by mutableStateOf(prefs.getString("kcal_goal", "") ?: "")
    /**
     * This must stay below `factor` and `kcalGoal`, because `readNutritionProfiles` falls back to
     * their already-initialized values.
     */
    internal var nutritionProfiles by mutableStateOf(readNutritionProfiles())
        private set
    var status by mutableStateOf("")
    var draft by mutableStateOf<Entry?>(null)
    var activeJob by mutableStateOf<Pending?>(null)
    /**
     * The index of the item opened by `openFoodItem`; null means the draft is a whole entry. It is
     * plain state, not observed by Compose.
     */
    private var selectedFoodItem: Int? = null
    internal var workoutFeedback by mutableStateOf<Entry?>(null)
        private set
    /**
     * Kept so that each new `refresh` cancels the one before it, leaving the last caller's
     * snapshot in place.
     */
    private var refreshJob: Job? = null

    fun diagnostics(): String = CaptureDiagnostics.report(activity)

    fun openFoodItem(entry: Entry, index: Int) {
        selectedFoodItem = index
        val selected = entry.result.array("items")[index]
        // The result is deep-copied through `toString` so editing the draft never mutates the
        // listed entry's JSON; the copy's items hold only the selected one.
        draft = entry.copy(result = JSONObject(entry.result.toString()).put("items", JSONArray().put(selected)))
    }

    fun editThought(entry: Entry, cardId: String?, title: String, body: String) {
        // A null `cardId` means the note is the entry itself. If no note matches, nothing happens.
        val note = entryNotes(entry).firstOrNull { it.id == (cardId ?: entry.id) } ?: return
        activity.lifecycleScope.launch {
            val changed = withContext(Dispatchers.IO) { applyThoughtEdit(this@DiaryState, note, title, body) }
            // When applyThoughtEdit reports false, the user is asked to reopen the note; the list is
            // refreshed either way.
            if (changed) scheduleDiarySync(activity, true) else status = "Заметка изменилась. Открой её ещё раз."
            refresh()
        }
    }

    internal suspend fun noteHistory(id: String): List<NoteVersion> = withContext(Dispatchers.IO) { db.noteHistory(id) }

    internal fun requestWeek(start: LocalDate) {
        // The requested week is stored before syncing; a sync is scheduled only when an endpoint
        // is set.
        prefs.edit().putString("week_requested", start.toString()).apply()
        if (endpoint.isNotBlank()) scheduleDiarySync(activity, true)
    }

    internal fun refreshWeek(start: LocalDate) {
        // This adds a separate refresh marker, then behaves as `requestWeek`.
        prefs.edit().putString("week_refresh", start.toString()).apply()
        requestWeek(start)
    }

    internal suspend fun loadFeature(id: String): JSONObject? =
        withContext(Dispatchers.IO) { db.feature(id) }

    internal suspend fun saveFeature(id: String, value: JSONObject): Unit =
        withContext(Dispatchers.IO) { db.putFeature(id, value) }

    internal suspend fun insertFeature(id: String, value: JSONObject): Boolean =
        withContext(Dispatchers.IO) { db.insertFeature(id, value) }

    internal suspend fun listFeatures(prefix: String): List<JSONObject> =
        withContext(Dispatchers.IO) { db.features(prefix) }

    internal suspend fun stepHistory(): Map<LocalDate, Long> =
        withContext(Dispatchers.IO) { db.stepDays() }

    /**
     * The id of a pending job whose review should open once `refresh` finds it non-automatic. It
     * is cleared when consumed or when that job is discarded.
     */
    var requestedReview: String? = null

    fun markFastingDay(day: LocalDate) {
        // Throws `IllegalArgumentException` for today or any later day. The id is "fast-" plus the
        // ISO date, so each day maps to one id.
        require(day.isBefore(LocalDate.now()))
        db.save(Entry("fast-$day", day, "fast", JSONObject()), null); refresh()
    }

    fun unmarkFastingDay(day: LocalDate) {
        db.delete("fast-$day"); refresh()
    }

    fun log(entry: Entry) {
        val selected = selectedFoodItem
        // An edited single food item is merged back into its original entry.
        val merged = if (selected == null) entry else {
            val original = entries.firstOrNull { it.id == entry.id } ?: return
            // `single()` requires the draft to hold exactly one item, as `openFoodItem` produces.
            val edited = entry.result.array("items").single()
            val items = original.result.array("items")
            // Example: the original items are [A, B, C], `selected` is 1 and the draft holds B'.
            // The result is [A, B', C], and `message` is dropped only if B' differs from B as
            // text.
            original.copy(result = JSONObject(original.result.toString())
                .put("items", JSONArray(items.mapIndexed { index, item -> if (index == selected) edited else item }))
                .also { result -> if (items[selected].toString() != edited.toString()) result.remove("message") })
        }
        selectedFoodItem = null
        // Entries dated before today are saved without `message`.
        val finished = if (merged.date.isBefore(LocalDate.now())) merged.copy(result = JSONObject(merged.result.toString()).apply { remove("message") }) else merged
        val job = activeJob
        // Passes the active job's id, or null when a saved entry is being edited.
        db.save(finished, job?.id)
        // The job's handoff file is deleted once the entry is saved.
        job?.file?.let { File(it).delete() }
        activeJob = null
        draft = null
        status = "Запись сохранена"
        refresh()
    }

    fun delete(entry: Entry) {
        val index = selectedFoodItem
        val original = entries.firstOrNull { it.id == entry.id }
        // With no selected index every item survives the filter, but the branch below then deletes
        // the whole entry anyway.
        val items = original?.result?.array("items").orEmpty().filterIndexed { position, _ ->
            index == null || position != index
        }
        // Only one item is removed when a single item was opened and others remain. Example: two
        // items with index 0 selected saves the entry with one item, while a lone item deletes the
        // entry.
        if (index != null && original != null && items.isNotEmpty()) {
            db.save(original.copy(result = JSONObject(original.result.toString()).put("items", JSONArray(items)).apply { remove("message") }), null)
        } else {
            db.delete(entry.id)
        }
        selectedFoodItem = null
        draft = null
        status = "Запись удалена"
        refresh()
    }

    // The reviewed rows replace the entry's items in order, keeping the fields the review does not
    // show, and the entry is logged as any other.
    fun confirm(entry: Entry, rows: List<ReviewRow>, weight: Double?) {
        val result = JSONObject(entry.result.toString())
        val items = result.array("items")
        // Rows replace items by position. A row beyond the old items starts from an empty object,
        // and old items past the last row are dropped.
        result.put("items", JSONArray(rows.mapIndexed { index, row ->
            val item = items.getOrNull(index) ?: JSONObject()
            // `zip` pairs `metrics` with energy, protein, fat and carbs in that order, stopping at
            // the shorter list; each value goes under the metric name plus "_portion".
            metrics.zip(listOf(row.energy, row.protein, row.fat, row.carbs)).forEach { (metric, value) -> item.put("${metric}_portion", value) }
            item.put("name", row.name)
        }))
        // A null weight removes any earlier `weight_kg`.
        if (weight != null) result.put("weight_kg", weight) else result.remove("weight_kg")
        log(entry.copy(result = result))
    }

    fun reply(entry: Entry, answer: String) = correct(entry, answer)

    // The job under review goes back to the recognizer with the text added. A saved entry has no
    // job: its items and the text go as a new request, which replaces the entry once queued.
    fun correct(entry: Entry, text: String) {
        val job = activeJob
        // Errors from `revise` become the status message; success leaves the status unchanged.
        if (job != null) return revise(job, text) { error -> error?.let { status = it.message ?: "Не удалось отправить ответ" } }
        val items = entry.result.array("items").joinToString(", ") { it.string("name") }
        // The text is the item names joined by commas, then the answer on a new line, with blank
        // parts dropped. On success, `delete` removes the old entry, or only the selected item if
        // one is open.
        composeRequest(UUID.randomUUID().toString(), entry.kind, entry.date, listOf(items, text).filter(String::isNotBlank).joinToString("\n"),
            null, null, null) { error -> if (error == null) delete(entry) else status = error.message ?: "Не удалось отправить исправление" }
    }

    // A scanned pairing code is checked against the PC before it is saved.
    fun foldScannedPairing(payload: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        // A parse failure goes to `onError` with its message, or the fallback text.
        val (url, code) = runCatching { readPairingCode(payload) }.getOrElse { return onError(it.message ?: "Не удалось прочитать QR-код") }
        verifyConnection(url, code) { result ->
            result.onSuccess {
                // The current `factor` and `kcalGoal` are passed back unchanged, so no nutrition
                // profile is added.
                settings(url, code, factor, kcalGoal)
                status = "ПК подключён"
                onSuccess()
            }.onFailure { onError(it.message ?: "ПК недоступен. Проверь домашнюю сеть.") }
        }
    }

    fun cancelDraft() {
        selectedFoodItem = null
        activeJob = null
        draft = null
    }

    fun discard(job: Pending) {
        db.removePending(job.id)
        File(job.file).delete()
        if (activeJob?.id == job.id) cancelDraft()
        if (requestedReview == job.id) requestedReview = null
        refresh()
    }

    fun settings(url: String, code: String, protein: String, calories: String) {
        // Trailing slashes are stripped so paths such as "/health" can be appended.
        endpoint = url.trim().trimEnd('/')
        token = code.trim()
        val trimmedFactor = protein.trim()
        val trimmedKcal = calories.trim()
        // A profile is recorded only when a value changes. It replaces any profile from today, so
        // several edits on one day leave one profile.
        if (factor != trimmedFactor || kcalGoal != trimmedKcal) {
            val today = LocalDate.now()
            nutritionProfiles = (nutritionProfiles.filterNot { it.from == today } +
                nutritionProfile(today, trimmedKcal, trimmedFactor)).sortedBy { it.from }
        }
        factor = trimmedFactor
        kcalGoal = trimmedKcal
        val profilesJson = JSONArray(nutritionProfiles.map { profile ->
            JSONObject().put("day", profile.from.toString())
                .put("calories", profile.calories).put("factor", profile.factor)
        })
        // All settings and the profile list are persisted in one `apply`.
        prefs.edit().putString("endpoint", endpoint).putString("token", token)
            .putString("factor", factor).putString("kcal_goal", kcalGoal)
            .putString("nutrition_profiles", profilesJson.toString()).apply()
    }

    private fun readNutritionProfiles(): List<NutritionProfile> {
        // With nothing saved, one profile starting in year 1 covers every date, using the values
        // just read.
        val saved = prefs.getString("nutrition_profiles", null) ?: return listOf(
            nutritionProfile(LocalDate.of(1, 1, 1), kcalGoal, factor))
        val array = JSONArray(saved)
        return (0 until array.length()).map { position ->
            val item = array.getJSONObject(position)
            NutritionProfile(LocalDate.parse(item.getString("day")),
                item.number("calories"), item.number("factor"))
        }.sortedBy { it.from }
    }

    fun refresh() {
        refreshJob?.cancel()
        // The snapshots are taken on the calling thread before launching and are passed to
        // `refreshSnapshot`.
        val seenPending = pending
        val seenEntries = entries
        refreshJob = activity.lifecycleScope.launch {
            val observed = withContext(Dispatchers.IO) {
                refreshSnapshot(this@DiaryState, seenPending, seenEntries)
            }
            pending = observed.first
            entries = observed.second
            initialized = true
            // Only a job that is no longer automatic opens. `requestedReview` is cleared even when
            // an open draft prevents the review from replacing it.
            val requestedJob = pending.firstOrNull { it.id == requestedReview && !it.automatic }
            if (requestedJob != null) {
                requestedReview = null
                if (draft == null) requestedJob.review?.let { openReview(requestedJob, it) }
            }
        }
    }

    fun requestSummary(tag: String, complete: (Throwable?) -> Unit) =
        composeRequest(UUID.randomUUID().toString(), "summary", LocalDate.now(), tag,
            null, null, null, complete)

    fun repeatWorkout(data: JSONObject, complete: (Throwable?) -> Unit) {
        val entry = Entry(UUID.randomUUID().toString(), LocalDate.now(), "workout",
            data.workoutFields().put("used_at", System.currentTimeMillis()))
        activity.lifecycleScope.launch {
            val saved = withContext(Dispatchers.IO) { repeatWorkoutResult(this@DiaryState, entry) }
            // The feedback entry is set only after a successful save.
            if (saved.isSuccess) { refresh(); workoutFeedback = entry }
            complete(saved.exceptionOrNull())
        }
    }

    fun finishWorkoutFeedback(entry: Entry, undo: Boolean) {
        if (undo) removeWorkout(entry)
        if (workoutFeedback?.id == entry.id) workoutFeedback = null
    }

    fun removeWorkout(entry: Entry) {
        db.delete(entry.id); refresh()
    }

    fun editWorkout(entry: Entry, data: JSONObject, complete: (Throwable?) -> Unit) {
        // The original `used_at` is kept, or 0 when it is missing.
        val updated = entry.copy(result = data.workoutFields().put("used_at", entry.result.optLong("used_at", 0L)))
        activity.lifecycleScope.launch {
            val saved = withContext(Dispatchers.IO) { storeWorkoutEditResult(this@DiaryState, updated) }
            if (saved.isSuccess) refresh()
            complete(saved.exceptionOrNull())
        }
    }

    fun revise(job: Pending, answer: String, complete: (Throwable?) -> Unit) {
        val id = UUID.randomUUID().toString()
        val file = File(capture, "$id.json")
        // The revision gets a fresh id and handoff file, and is confirmed as its job was. Pointing
        // requestedReview at it lets refresh open its review once it is no longer automatic.
        val automatic = Pending(id, job.date, job.kind, file.absolutePath, confirm = job.confirm, automatic = true)
        activity.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                reviseResult(job, id, answer, file, this@DiaryState, automatic)
            }
            if (result.isSuccess) {
                // A draft open for the revised job is closed, since that job is replaced.
                if (activeJob?.id == job.id) cancelDraft()
                requestedReview = id
                refresh()
            }
            complete(result.exceptionOrNull())
        }
    }

    fun composeRequest(
        id: String,
        kind: String,
        day: LocalDate,
        text: String,
        photo: File?,
        audio: File?,
        capturedAt: String?,
        complete: (Throwable?) -> Unit,
    ) {
        val handoff = File(capture, "$id.json")
        // The four totals are energy, protein, fat and carbs for the day, as the context sentence
        // uses them.
        val totals = totals(entries, day)
        val latestWeight = proteinWeight(entries, day)
        val factorValue = factor.replace(',', '.').toDoubleOrNull()
        // Decimal commas are accepted. Example: a factor of "1,5" and a latest weight of 80 kg
        // give a 120 g protein target; a missing weight or factor leaves it null.
        val proteinTarget = if (factorValue == null || latestWeight == null) null else latestWeight * factorValue
        val contextJson = JSONObject().put("id", id).put("kind", kind).put("text", text)
        // Thoughts carry a timestamp, workouts carry no extra field, and every other kind gets the
        // nutrition context sentence.
        when {
            // Falls back to the current time, cut to whole seconds.
            isThought(kind) -> contextJson.put("recorded_at", capturedAt ?: OffsetDateTime.now().withNano(0).toString())
            kind != "workout" -> contextJson.put(
                "context",
                "Дата $day. До записи: ${fmt(totals[0])} ккал, белок ${fmt(totals[1])} г, жир ${fmt(totals[2])} г, углеводы ${fmt(totals[3])} г. Цель белка ${fmt(proteinTarget)} г, цель энергии ${kcalGoal.ifBlank { "не задана" }}. Последний вес ${fmt(latestWeight)} кг.",
            )
        }
        // Every request goes out at once; only food comes back for confirmation.
        val draftEntity = Pending(id, day, kind, handoff.absolutePath, confirm = kind == "food", automatic = true)
        activity.lifecycleScope.launch {
            composeRequestFinish(this@DiaryState, id, photo, audio, kind, contextJson, handoff,
                draftEntity, text, kind == "food", complete)
        }
    }

    fun verifyConnection(
        base: String = endpoint,
        key: String = token,
        complete: (Result<Unit>) -> Unit = { result ->
            status = result.exceptionOrNull()?.let { it.message ?: "ПК недоступен" } ?: "ПК на связи"
        },
    ) = network.execute {
        // The health reply must contain `ok` = true; anything else fails with
        // `IllegalStateException`.
        val result = runCatching {
            val bridge = bridgeRequest(base, key, "/health")
            check(bridge.optBoolean("ok")) { "ПК не подтвердил подключение" }
        }
        // The callback runs on the UI thread because it may write Compose state.
        activity.runOnUiThread { complete(result) }
    }

    fun send(requested: Pending) {
        // The job is re-read from the database; if it is gone, the lists are just refreshed.
        val job = db.pending().firstOrNull { it.id == requested.id } ?: return refresh()
        // A job that already has a review opens it and is not sent again.
        job.review?.let { openReview(job, it); return }
        if (job.confirm) requestedReview = job.id
        // A per-job retry flag is stored in preferences when the job had a problem.
        if (job.problem != null) prefs.edit().putBoolean("retry:${job.id}", true).apply()
        db.setAutomatic(job.id, true)
        refresh()
        scheduleDiarySync(activity, whenOpening = true, afterCapture = true)
    }

    private fun openReview(job: Pending, review: JSONObject) {
        // The draft reuses the job's id, date and kind, with the review as its result, and any
        // status text is cleared.
        activeJob = job; draft = Entry(job.id, job.date, job.kind, review); status = ""
    }
}
