/*
 * Exercises DiaryDb on a real SQLite file: the upgrade from a version-1 schema, claiming queued
 * jobs, saving workouts, replacing and marking pending jobs, note edits checked against the
 * version they were read from, with their history, and backup merges. Helpers build Pending and
 * Entry rows for one fixed day, and the @After hook closes the database after each test.
 */
package personal.dayline

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiaryDbTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Lazy, so DiaryDb is built only on first use, after the upgrade test has written its
     * version-1 file.
     */
    private val db by lazy { DiaryDb(context) }
    private val day = LocalDate.of(2025, 3, 10)

    @After
    fun close() = db.close()

    private fun job(id: String, kind: String = "food", automatic: Boolean = true) = Pending(id, day, kind, "/tmp/$id.json", automatic)
    private fun entry(id: String, kind: String, json: String) = Entry(id, day, kind, JSONObject(json))
    private fun stored(id: String) = db.entry(id)?.result?.toString()
    private fun queued() = db.pending().map { it.id }
    /**
     * The title is fixed, so two notes differ only by body and modified time.
     */
    private fun note(body: String, modified: Long = 1) = makeNoteVersion("T", body, modified)

    @Test
    fun upgradeFromVersionOneAutomatesPlainJobsAndAddsLaterTables() {
        // Writes a version-1 database by hand, with only the two original tables; the first use of
        // db below must upgrade it.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("diary.db").apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE entry(id TEXT PRIMARY KEY, day TEXT, kind TEXT, result TEXT)")
            it.execSQL("CREATE TABLE pending(id TEXT PRIMARY KEY, day TEXT, kind TEXT, file TEXT)")
            it.execSQL("INSERT INTO entry VALUES('e', '$day', 'weight', '{}')")
            listOf("food", "weight", "thought", "summary").forEach { kind -> it.execSQL("INSERT INTO pending VALUES('$kind', '$day', '$kind', '/f')") }
            it.version = 1
        }
        // Expected: food and weight jobs become automatic with confirm set, thought and summary
        // jobs get neither, and insertion order is kept.
        assertEquals(listOf("food true true", "weight true true", "thought false false", "summary false false"),
            db.pending().map { "${it.id} ${it.automatic} ${it.confirm}" })
        assertEquals("{}", stored("e"))
        // Step days, features and note history work after the upgrade, so their tables were added.
        db.saveStepDays(mapOf(day to 5L))
        assertEquals(mapOf(day to 5L), db.stepDays())
        db.putFeature("k", JSONObject().put("v", 1))
        assertEquals("""{"v":1}""", db.feature("k").toString())
        assertEquals(emptyList<NoteVersion>(), db.noteHistory("n"))
    }

    @Test
    fun automaticSaveClaimsOnlyAnAutomaticJobOnce() {
        db.queue(job("a")); db.queue(job("m", automatic = false))
        // The first save claims automatic job a; a second save returns false and leaves the first
        // result in place.
        assertTrue(db.saveAutomatic(entry("a", "food", """{"items":[]}""")))
        assertFalse(db.saveAutomatic(entry("a", "food", """{"items":[1]}""")))
        assertEquals("""{"items":[]}""", stored("a"))
        // A manual job is never saved this way and stays queued, while a has left the queue.
        assertFalse(db.saveAutomatic(entry("m", "food", "{}")))
        assertNull(db.entry("m"))
        assertEquals(listOf("m"), queued())
    }

    @Test
    fun workoutsAreSavedWithLocalCategoriesOnlyForAnAutomaticJob() {
        db.queue(job("w", "workout")); db.queue(job("m", "workout", automatic = false))
        val rows = listOf(JSONObject("""{"name":"Бег","distance_km":5}"""), JSONObject("""{"name":"Жим","weight_kg":60}"""))
        assertTrue(db.saveWorkouts(job("w", "workout"), rows))
        // Both rows are stored, the second under the job id with ":1" appended, each given a
        // category.
        assertEquals(listOf("running", "strength"), listOf("w", "w:1").map { db.entry(it)!!.result.getString("category") })
        assertTrue(db.entry("w:1")!!.result.getLong("used_at") > 0)
        // The first save consumed the job, so repeating it fails, as does saving for the manual
        // job.
        assertFalse(db.saveWorkouts(job("w", "workout"), rows))
        assertFalse(db.saveWorkouts(job("m", "workout"), rows))
        assertNull(db.entry("m"))
    }

    @Test
    fun replacePendingFailsWithoutLosingTheOldJob() {
        db.queue(job("a")); db.queue(job("b"))
        db.replacePending("a", job("a2"))
        // The replacement goes to the end of the queue, after b.
        assertEquals(listOf("b", "a2"), queued())
        // Replacing an id that is no longer queued throws IllegalStateException, and reusing a
        // queued id throws SQLException; neither changes the queue.
        assertThrows(IllegalStateException::class.java) { db.replacePending("a", job("a3")) }
        assertThrows(SQLException::class.java) { db.replacePending("a2", job("b")) }
        assertEquals(listOf("b", "a2"), queued())
    }

    @Test
    fun markReviewTouchesOnlyAutomaticJobs() {
        db.queue(job("a")); db.queue(job("m", automatic = false))
        db.markReview("a", JSONObject().put("x", 1), "Проверь")
        db.markReview("m", JSONObject().put("x", 2), "Другое")
        // After the first mark a is no longer automatic, so this call changes nothing; m stays
        // exactly as queued.
        db.markReview("a", null, "Снова")
        val (a, m) = db.pending()
        assertEquals(listOf(false, "{\"x\":1}", "Проверь"), listOf(a.automatic, a.review.toString(), a.problem))
        assertEquals(job("m", automatic = false), m)
    }

    @Test
    fun applyNoteWritesOnlyOverTheVersionItWasReadFrom() {
        db.save(entry("t", "thought", """{"title":"T","monologue":"one","cards":[{"id":"c","title":"T","body":"card"},{"body":"no id"}]}"""), null)
        fun own() = entryNotes(db.entry("t")!!)[0]
        val (first, card) = entryNotes(db.entry("t")!!)
        assertEquals(listOf("t", "c"), listOf(first.id, card.id))
        assertTrue(db.applyNote(first, note("two", 5)))
        // The edit sets the monologue and stores the version's modified time as edited_at.
        assertEquals(listOf("two", 5L), db.entry("t")!!.result.let { listOf(it.getString("monologue"), it.getLong("edited_at")) })
        // first still holds "one", so a second writer that read it is refused.
        assertFalse(db.applyNote(first, note("three")))
        // A reference to an entry that does not exist is refused.
        assertFalse(db.applyNote(first.copy(entryId = "gone"), note("x")))
        assertEquals("two", own().version.body)
        // Back to "one" and again to "two": "one" is archived once.
        assertTrue(db.applyNote(own(), note("one")))
        assertTrue(db.applyNote(own(), note("two")))
        assertEquals(listOf("two", "one"), db.noteHistory("t").map { it.body })

        // Editing a card changes only that card's body and archives the card's old text under its
        // own id.
        assertTrue(db.applyNote(card, note("card2")))
        val result = db.entry("t")!!.result
        assertEquals("card2", result.getJSONArray("cards").getJSONObject(0).getString("body"))
        assertEquals("two", result.getString("monologue"))
        assertEquals(listOf("card"), db.noteHistory("c").map { it.body })
    }

    @Test
    fun unchangedNoteTextIsNotArchivedAndOnlyThoughtsHoldNotes() {
        db.save(entry("t", "summary", """{"title":"T","monologue":"one"}"""), null)
        // The third argument adds history, and the new text equals the current text, so nothing is
        // archived beyond it and the stored result stays as it was.
        assertTrue(db.applyNote(entryNotes(db.entry("t")!!).single(), note("one", 99), listOf(note("zero"))))
        assertEquals(listOf("zero"), db.noteHistory("t").map { it.body })
        assertEquals("""{"title":"T","monologue":"one"}""", stored("t"))
        // Only thought and summary entries hold notes, so a food entry yields none even with a
        // monologue.
        assertEquals(emptyList<NoteRef>(), entryNotes(entry("f", "food", """{"title":"T","monologue":"x"}""")))
        // The hash ignores the modified time, and title and body are not simply joined, since
        // "ab"+"" differs from "a"+"b".
        assertEquals(note("b", 1).hash, note("b", 2).hash)
        assertNotEquals(makeNoteVersion("ab", "", 1).hash, makeNoteVersion("a", "b", 1).hash)
    }

    @Test
    fun workoutEditsAndBackupMergesKeepOtherRows() {
        db.save(entry("w", "workout", """{"name":"Бег"}"""), null)
        db.save(entry("f", "food", """{"items":[]}"""), null)
        // Only an existing workout's result is replaced; another kind or an unknown id returns
        // false and stores nothing.
        assertTrue(db.storeWorkoutEdit(entry("w", "workout", """{"distance_km":3}""")))
        assertFalse(db.storeWorkoutEdit(entry("f", "food", """{"items":[2]}""")))
        assertFalse(db.storeWorkoutEdit(entry("new", "workout", "{}")))
        assertEquals(listOf("""{"distance_km":3}""", """{"items":[]}""", null), listOf("w", "f", "new").map(::stored))

        db.saveStepDays(mapOf(day to 100L))
        // The merge keeps existing entries and step counts, adding only the ones that are missing.
        db.mergeBackup(listOf(entry("f", "food", """{"items":[1]}"""), entry("b", "weight", "{}")), mapOf(day to 1L, day.minusDays(1) to 2L))
        assertEquals(listOf("""{"items":[]}""", "{}"), listOf("f", "b").map(::stored))
        assertEquals(mapOf(day to 100L, day.minusDays(1) to 2L), db.stepDays())
    }
}
