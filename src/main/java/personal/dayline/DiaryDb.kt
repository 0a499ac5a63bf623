/*
 * Keeps the diary in one SQLite database: finished entries, pending captures waiting for automatic
 * processing or review, daily step counts, JSON feature values, and archived note versions. A
 * capture enters through queue, can be switched between automatic and review with setAutomatic and
 * markReview, and leaves through saveAutomatic, saveWorkouts, save or removePending. The methods
 * that move a capture into entry first delete its pending row inside the same transaction as the
 * insert, so a capture is saved once or not at all. entries and pending reload whole tables but
 * hand back the caller's earlier objects for rows that have not changed.
 */
package personal.dayline

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.LocalDate
import org.json.JSONObject

/**
 * Schema version 5: onCreate builds the latest schema in one go, so any table or column added to
 * onUpgrade must also be added here.
 */
class DiaryDb(context: Context) : SQLiteOpenHelper(context, "diary.db", null, 5) {
    override fun onCreate(db: SQLiteDatabase) {
        // day holds LocalDate.toString() text (yyyy-MM-dd), so text ordering on day is also date
        // ordering; result holds a serialized JSONObject.
        db.execSQL("CREATE TABLE entry(id TEXT PRIMARY KEY, day TEXT, kind TEXT, result TEXT)")
        db.execSQL("CREATE TABLE pending(id TEXT PRIMARY KEY, day TEXT, kind TEXT, file TEXT, automatic INTEGER NOT NULL DEFAULT 0, review TEXT, problem TEXT, confirm INTEGER NOT NULL DEFAULT 0)")
        createStepDays(db)
        createFeatureTables(db)
    }

    /**
     * Each step runs for every older version below its number, so a version 1 database runs all
     * four in order, while a version 3 database runs only the last two.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE pending ADD COLUMN automatic INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE pending ADD COLUMN review TEXT")
            db.execSQL("ALTER TABLE pending ADD COLUMN problem TEXT")
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE pending ADD COLUMN confirm INTEGER NOT NULL DEFAULT 0")
            // Backfill for the new flags: existing rows with no review, no problem and a kind
            // other than thought or summary become automatic and confirmed; all other rows keep 0
            // for both.
            db.execSQL("UPDATE pending SET automatic=1, confirm=1 WHERE automatic=0 AND review IS NULL AND problem IS NULL AND kind NOT IN ('thought','summary')")
        }
        if (oldVersion < 4) createStepDays(db)
        if (oldVersion < 5) createFeatureTables(db)
    }

    private fun createFeatureTables(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE feature_value(id TEXT PRIMARY KEY, value TEXT NOT NULL)")
        db.execSQL("CREATE TABLE note_history(note_id TEXT, hash TEXT, value TEXT NOT NULL, PRIMARY KEY(note_id,hash))")
    }

    /**
     * Returns null when the id is absent; the stored text is always written by
     * JSONObject.toString, so it parses back.
     */
    fun feature(id: String): JSONObject? = readableDatabase.rawQuery(
        "SELECT value FROM feature_value WHERE id=?", arrayOf(id)
    ).use { if (it.moveToFirst()) JSONObject(it.getString(0)) else null }

    /**
     * Overwrites any existing value for the id.
     */
    fun putFeature(id: String, value: JSONObject) {
        writableDatabase.insertWithOnConflict(
            "feature_value", null,
            ContentValues().apply { put("id", id); put("value", value.toString()) },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Keeps an existing value; the insert returns -1 when the id is already taken, so the result
     * is false in that case.
     */
    fun insertFeature(id: String, value: JSONObject): Boolean = writableDatabase.insertWithOnConflict(
        "feature_value", null,
        ContentValues().apply { put("id", id); put("value", value.toString()) },
        SQLiteDatabase.CONFLICT_IGNORE
    ) != -1L

    /**
     * The prefix goes into a LIKE pattern, so any % or _ inside it also acts as a wildcard.
     */
    fun features(prefix: String): List<JSONObject> = readableDatabase.rawQuery(
        "SELECT value FROM feature_value WHERE id LIKE ? ORDER BY id", arrayOf("$prefix%")
    ).use { buildList { while (it.moveToNext()) add(JSONObject(it.getString(0))) } }

    fun entry(id: String): Entry? = readableDatabase.rawQuery(
        "SELECT day,kind,result FROM entry WHERE id=?", arrayOf(id)
    ).use { c -> if (c.moveToFirst()) Entry(id, LocalDate.parse(c.getString(0)), c.getString(1), JSONObject(c.getString(2))) else null }

    /**
     * Newest first: duplicate hashes are ignored on insert, so a version keeps the rowid it got
     * when it was first archived.
     */
    internal fun noteHistory(id: String): List<NoteVersion> = readableDatabase.rawQuery(
        "SELECT value FROM note_history WHERE note_id=? ORDER BY rowid DESC", arrayOf(id)
    ).use { buildList { while (it.moveToNext()) add(noteVersion(JSONObject(it.getString(0)))) } }

    // Returns false when the note is gone or has changed since [ref] was read.
    internal fun applyNote(ref: NoteRef, replacement: NoteVersion, archived: List<NoteVersion> = emptyList()): Boolean {
        val db = writableDatabase
        // The entry is re-read and compared inside the transaction, so the hash check and the
        // update are applied together.
        db.beginTransaction()
        try {
            val current = entry(ref.entryId) ?: return false
            val currentNote = entryNotes(current).firstOrNull { it.id == ref.id } ?: return false
            // Stale reference: the note changed after the caller read it.
            if (currentNote.version.hash != ref.version.hash) return false
            // When the replacement has the same hash, the entry is left as it is, but any archived
            // versions are still stored.
            if (currentNote.version.hash != replacement.hash) {
                // For a card, json is the matching object inside the result's cards array;
                // otherwise it is the result itself. The put calls change current.result in place,
                // which is what entryValues then writes.
                val json = if (ref.isCard) array(current.result, "cards").first { string(it, "id") == ref.id } else current.result
                json.put("title", replacement.title)
                    .put(if (ref.isCard) "body" else "monologue", replacement.body)
                    .put("edited_at", replacement.modified)
                // Any count other than 1 throws, and the transaction ends without being marked
                // successful, so nothing is written.
                check(db.update("entry", entryValues(current), "id=?", arrayOf(current.id)) == 1)
            }
            // Archives the given versions, plus the replaced version when the text changed;
            // CONFLICT_IGNORE on (note_id, hash) skips versions that are already stored.
            for (version in archived + if (currentNote.version.hash != replacement.hash) listOf(currentNote.version) else emptyList()) {
                db.insertWithOnConflict("note_history", null, ContentValues().apply {
                    put("note_id", ref.id); put("hash", version.hash); put("value", version.json().toString())
                }, SQLiteDatabase.CONFLICT_IGNORE)
            }
            db.setTransactionSuccessful(); return true
        } finally { db.endTransaction() }
    }

    private fun createStepDays(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE step_day(day TEXT PRIMARY KEY, steps INTEGER NOT NULL)")
    }

    fun stepDays(): Map<LocalDate, Long> = readableDatabase.rawQuery(
        "SELECT day,steps FROM step_day", null
    ).use {
        buildMap { while (it.moveToNext()) put(LocalDate.parse(it.getString(0)), it.getLong(1)) }
    }

    /**
     * Returns early for an empty map; otherwise each day's count replaces any stored value, all in
     * one transaction.
     */
    fun saveStepDays(days: Map<LocalDate, Long>) {
        if (days.isEmpty()) return
        val db = writableDatabase
        db.beginTransaction(); try {
            days.forEach { (day, steps) -> db.insertWithOnConflict(
                "step_day", null, ContentValues().apply {
                    put("day", day.toString()); put("steps", steps)
                }, SQLiteDatabase.CONFLICT_REPLACE
            ) }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Newest day first, and newest insert first within a day.
     */
    fun entries(previous: List<Entry> = emptyList()): List<Entry> =
        readableDatabase.rawQuery(
            "SELECT id, day, kind, result FROM entry ORDER BY day DESC, rowid DESC", null
        ).use {
            val old = previous.associateBy(Entry::id)
            buildList {
                while (it.moveToNext()) {
                    val id = it.getString(0); val date = LocalDate.parse(it.getString(1))
                    val kind = it.getString(2); val result = it.getString(3)
                    // The cached object is reused only if day, kind and result text all match; for
                    // example, a result whose key order now serializes differently gets a new
                    // Entry.
                    add(old[id]?.takeIf {
                        it.date == date && it.kind == kind && it.result.toString() == result
                    } ?: Entry(id, date, kind, JSONObject(result)))
                }
            }
    }

    /**
     * Rows come back in insertion order, which is queue order.
     */
    fun pending(previous: List<Pending> = emptyList()): List<Pending> =
        readableDatabase.rawQuery(
            "SELECT id, day, kind, file, automatic, review, problem, confirm FROM pending ORDER BY rowid",
            null
        ).use {
            val old = previous.associateBy(Pending::id)
            buildList {
                while (it.moveToNext()) {
                    val id = it.getString(0); val date = LocalDate.parse(it.getString(1))
                    val kind = it.getString(2); val file = it.getString(3)
                    val automatic = it.getInt(4) == 1
                    val reviewText = it.getString(5); val problem = it.getString(6)
                    val confirm = it.getInt(7) == 1
                    // Same reuse rule as entries: every column must match, and the review is
                    // compared by its serialized text.
                    add(old[id]?.takeIf {
                        it.date == date && it.kind == kind && it.file == file &&
                            it.automatic == automatic && it.review?.toString() == reviewText &&
                            it.problem == problem && it.confirm == confirm
                    } ?: Pending(
                        id, date, kind, file, automatic,
                        reviewText?.let(::JSONObject), problem, confirm
                    ))
                }
            }
    }

    /**
     * True if the id is in pending or in entry; LIMIT 1 applies to the whole UNION ALL.
     */
    fun containsCapture(id: String): Boolean = readableDatabase.rawQuery(
        "SELECT id FROM pending WHERE id=? UNION ALL SELECT id FROM entry WHERE id=? LIMIT 1", arrayOf(id, id)
    ).use { it.moveToFirst() }

    /**
     * review and problem are left null; insertOrThrow throws if the id is already queued.
     */
    fun queue(job: Pending) {
        val v = ContentValues().apply {
            put("id", job.id); put("day", job.date.toString())
            put("kind", job.kind); put("file", job.file)
            put("automatic", job.automatic); put("confirm", job.confirm)
        }
        writableDatabase.insertOrThrow("pending", null, v)
    }

    fun replacePending(previousId: String, replacement: Pending) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Throws unless exactly one row was deleted; because queue runs inside this
            // transaction, a failed insert also rolls back the delete.
            check(db.delete("pending", "id=?", arrayOf(previousId)) == 1) {
                "Исходная запись уже обработана"
            }
            queue(replacement); db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Enabling also clears problem but leaves review untouched; returns false when no row has this
     * id.
     */
    fun setAutomatic(id: String, enabled: Boolean): Boolean {
        val v = ContentValues().apply {
            put("automatic", enabled)
            if (enabled) putNull("problem")
        }
        return writableDatabase.update("pending", v, "id=?", arrayOf(id)) == 1
    }

    /**
     * Applies only while the row is still automatic; if it has already been saved or switched off,
     * nothing changes and the caller is not told.
     */
    fun markReview(id: String, result: JSONObject?, problem: String?) {
        writableDatabase.update(
            "pending",
            ContentValues().apply {
                put("automatic", false); put("review", result?.toString())
                put("problem", problem)
            },
            "id=? AND automatic=1",
            arrayOf(id)
        )
    }

    fun saveAutomatic(entry: Entry): Boolean {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // The delete acts as a claim: if the row is gone or was switched to manual, the method
            // returns false and nothing is saved.
            if (db.delete("pending", "id=? AND automatic=1", arrayOf(entry.id)) != 1) return false
            // An existing entry with this id is kept.
            db.insertWithOnConflict("entry", null, entryValues(entry), SQLiteDatabase.CONFLICT_IGNORE)
            db.setTransactionSuccessful(); return true
        } finally { db.endTransaction() }
    }

    fun saveWorkouts(job: Pending, rows: List<JSONObject>): Boolean {
        val db = writableDatabase
        db.beginTransaction()
        try {
            if (db.delete("pending", "id=? AND automatic=1", arrayOf(job.id)) != 1) return false
            // The first row takes the job id and later rows get a suffix, so job a with three rows
            // gives a, a:1 and a:2. An empty list still deletes the pending row and returns true.
            rows.forEachIndexed { index, row ->
                db.insertWithOnConflict(
                    "entry", null, entryValues(
                        Entry(if (index == 0) job.id else "${job.id}:$index", job.date, "workout", workoutWithLocalCategory(row).put("used_at", System.currentTimeMillis()))
                    ), SQLiteDatabase.CONFLICT_IGNORE
                )
            }
            db.setTransactionSuccessful(); return true
        } finally { db.endTransaction() }
    }

    /**
     * Only updates an existing workout row; returns false when the id is missing or belongs to
     * another kind.
     */
    fun storeWorkoutEdit(entry: Entry): Boolean = writableDatabase.update(
        "entry", entryValues(entry), "id=? AND kind=?", arrayOf(entry.id, "workout")
    ) == 1

    private fun entryValues(entry: Entry) = ContentValues().apply {
        put("id", entry.id); put("day", entry.date.toString())
        put("kind", entry.kind); put("result", entry.result.toString())
    }

    fun removePending(id: String) {
        writableDatabase.delete("pending", "id=?", arrayOf(id))
    }

    /**
     * Replaces any entry with the same id and drops the pending row when an id is given; the
     * delete count is not checked.
     */
    fun save(entry: Entry, pendingId: String?) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.insertWithOnConflict("entry", null, entryValues(entry), SQLiteDatabase.CONFLICT_REPLACE)
            pendingId?.let { db.delete("pending", "id=?", arrayOf(it)) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Removes only the entry row; note_history rows for its notes stay.
     */
    fun delete(id: String) {
        writableDatabase.delete("entry", "id=?", arrayOf(id))
    }

    /**
     * Conflicts are ignored for both entries and step days, so local data wins over the backup,
     * unlike saveStepDays, which replaces.
     */
    fun mergeBackup(entries: List<Entry>, steps: Map<LocalDate, Long>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            entries.forEach {
                val row = ContentValues().apply {
                    put("id", it.id); put("day", it.date.toString())
                    put("kind", it.kind); put("result", it.result.toString())
                }
                db.insertWithOnConflict("entry", null, row, SQLiteDatabase.CONFLICT_IGNORE)
            }
            steps.forEach { (day, value) -> db.insertWithOnConflict(
                "step_day", null, ContentValues().apply {
                    put("day", day.toString()); put("steps", value)
                }, SQLiteDatabase.CONFLICT_IGNORE
            ) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
