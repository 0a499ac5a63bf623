/*
 * Robolectric tests of diary export and import through the settings service dialog. The rules run
 * in order: host first, then DiaryRule fills the database (food and weight today; a workout,
 * thought, steps and a fast three weeks back), then MainActivity starts. backup taps a button,
 * answers the document picker with a cache file and waits for the status line to change. One test
 * restores a copy into an emptied diary. The other feeds faulty files and shows, through a fresh
 * export, that each leaves the diary as it was.
 */
package personal.dayline

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import java.io.File
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp") // the settings dialog fits without scrolling
class BackupTest {
    private val today = LocalDate.now()
    /**
     * Three weeks back, so the workout, thought, steps and fast lie before any reported week.
     */
    private val earlier = today.minusWeeks(3) // before any week a report is made for

    @get:Rule(order = 0)
    val host = HostRule()

    @get:Rule(order = 1)
    val diary = DiaryRule {
        // Fixed ids, so rows before and after import can be compared as sets.
        add(today, "food", foodOf(Triple("гречка", 330.0, 12.0)), "e-food")
        add(today, "weight", weightOf(79.4), "e-weight")
        add(earlier, "workout", workoutOf("Жим лёжа", "sets" to 3.0, "reps" to 12.0), "e-workout")
        add(earlier, "thought", thoughtOf("Утро", "Проснулся рано."), "e-thought")
        db.saveStepDays(mapOf(earlier to 4321L))
        add(earlier, "fast", JSONObject(), "fast-$earlier")
    }

    @get:Rule(order = 2)
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * The four status lines, for export and import success and failure. shownOutcome looks only
     * for these.
     */
    private val outcomes = listOf("Дневник экспортирован", "Не удалось экспортировать дневник", "Дневник импортирован", "Не удалось прочитать файл Dayline")

    private fun file(name: String) = File(app.activity.cacheDir, name)

    /**
     * The first outcome text currently on screen, or null when none is shown.
     */
    private fun shownOutcome() = outcomes.firstOrNull { app.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }

    private fun openService() {
        app.openSettings()
        app.inDialog("Сервис").performClick()
    }

    /** Taps the button, picks [file] and returns the new status line. */
    private fun backup(button: String, file: File): String? {
        // The wait ends only on a change, so back-to-back calls must expect different outcomes.
        // Both tests alternate export and import for that reason.
        val before = shownOutcome()
        app.inDialog(button).performClick()
        // Lets the device go on to the picker that was opened, then answers it with the file.
        app.device().run { follow(); pickDocument(file) }
        assertTrue("$button: the status stayed $before", host.idleUntil { shownOutcome() != before })
        return shownOutcome()
    }

    /**
     * Each entry as id, date, kind and JSON text, in a set so order does not count.
     */
    private fun rows() = app.activity.diary.entries.map { listOf(it.id, it.date, it.kind, it.result.toString()) }.toSet()

    @Test
    fun exportedDiaryIsImportedIntoAnEmptyOne() {
        val copy = file("copy.json")
        openService()
        assertEquals("Дневник экспортирован", backup("Сохранить копию", copy))
        val saved = rows()
        // A fresh install: an empty diary, the app started anew.
        app.inDialog("Save").performClick()
        // Empties the entry and step_day tables directly, outside the app.
        DiaryDb(app.activity).use { it.writableDatabase.run { delete("entry", null, null); delete("step_day", null, null) } }
        // Recreated so the activity loads the now empty database.
        app.activityRule.scenario.recreate()
        app.awaitText(host, "Добавь первый замер")
        app.onNode(hasText("гречка")).assertDoesNotExist()
        openService()
        assertEquals("Дневник импортирован", backup("Восстановить из копии", copy))
        app.awaitText(host, "гречка")
        app.awaitText(host, "79,4 кг")
        assertEquals(saved, rows())
        // Only the imported earlier step day is compared; today's count is filtered out.
        assertEquals(mapOf(earlier to 4321L), app.activity.diary.db.stepDays().filterKeys { it != today })
    }

    @Test
    fun refusedFilesLeaveTheDiaryUnchanged() {
        openService()
        val original = file("original.json")
        assertEquals("Дневник экспортирован", backup("Сохранить копию", original))
        // Each file adds an entry the diary lacks, and has one fault.
        val oats = JSONObject().put("id", "e-oats").put("date", "$today").put("kind", "food").put("result", foodOf(Triple("овсянка", 300.0, 10.0)))
        // The faults are format 2, an entry of kind dream, the impossible date 30 February, and a
        // negative step count for today.
        val faults = listOf<JSONObject.() -> Unit>(
            { put("format", 2) },
            { getJSONArray("entries").put(JSONObject(oats.toString()).put("id", "e-odd").put("kind", "dream")) },
            { getJSONObject("steps").put("2024-02-30", 100) },
            { getJSONObject("steps").put("$today", -5) },
        )
        faults.forEachIndexed { i, fault ->
            val bad = file("bad-$i.json").apply {
                // The original export, with the extra entry and one fault applied.
                writeText(JSONObject(original.readText()).apply { getJSONArray("entries").put(oats); fault() }.toString())
            }
            assertEquals("file $i", "Не удалось прочитать файл Dayline", backup("Восстановить из копии", bad))
            // A new copy shows the diary as it was.
            val after = file("after-$i.json")
            assertEquals("Дневник экспортирован", backup("Сохранить копию", after))
            // The new export is byte-equal to the first one: not even the extra entry got in.
            assertEquals("file $i", original.readText(), after.readText())
        }
    }
}
