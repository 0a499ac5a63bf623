/*
 * Checks that editing a recorded thought keeps the earlier text in its version history, and that a
 * later edit made on the PC replaces the local text. A rule between HostRule and the activity
 * writes one thought straight into DiaryDb before the app starts. The test edits that thought
 * through the Thoughts tab and waits for the sync work to finish. It then has the fake server edit
 * the same note and schedules another sync.
 */
package personal.dayline

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThoughtsTest {
    @get:Rule(order = 0)
    val host = HostRule()

    // One recorded thought with one idea card, in the diary before the app starts.
    @get:Rule(order = 1)
    val thought = object : ExternalResource() {
        override fun before() {
            val card = JSONObject().put("id", "idea-1").put("title", "Гулять по утрам")
                .put("body", "Гулять по утрам полезно").put("tags", JSONArray().put("утро"))
            val result = JSONObject().put("title", "Утро").put("monologue", "Проснулся рано и пошёл гулять.")
                .put("cards", JSONArray().put(card))
            // Saved with id t-1, the id the server's edit targets later. The DiaryDb is closed by
            // use before the activity starts.
            DiaryDb(ApplicationProvider.getApplicationContext()).use { it.save(Entry("t-1", LocalDate.now(), "thought", result), null) }
        }
    }

    @get:Rule(order = 2)
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * True as soon as any node shows exactly this text; it does not wait.
     */
    private fun shows(text: String) = app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // History loads off the main thread: wait for the version to be listed.
    private fun inHistory(body: String) = assertTrue(host.idleUntil {
        app.onAllNodes(hasText(body, substring = true) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty()
    })

    /**
     * True when every job under the unique name "dayline-open" has finished, and also when there
     * are none.
     */
    private fun syncsDone() = WorkManager.getInstance(app.activity)
        .getWorkInfosForUniqueWork("dayline-open").get().all { it.state.isFinished }

    @Test
    fun editedThoughtKeepsItsHistoryAndTakesThePcEdit() {
        app.onNodeWithText("Мысли").performClick()
        app.onNodeWithText("Записи").performClick()
        app.onNodeWithText("Утро").performClick()
        app.inDialog("Изменить").performClick()
        app.inDialog("Текст").performTextReplacement("Проснулся поздно.")
        app.inDialog("Сохранить").performClick()
        // The new text appears only after the save's background work lands, so the check runs
        // inside the idle loop.
        assertTrue(host.idleUntil { shows("Проснулся поздно.") })

        app.onNodeWithText("Утро").performClick()
        app.inDialog("История версий").performClick()
        inHistory("Проснулся рано и пошёл гулять.")
        app.inDialog("Закрыть").performClick()

        // The edit's own sync has run; the PC's edit comes back with the next one.
        assertTrue(host.idleUntil { syncsDone() })
        host.server.editNote("t-1", "Утро", "Проснулся в шесть.")
        scheduleDiarySync(app.activity, true)
        assertTrue(host.idleUntil { shows("Проснулся в шесть.") })
        // The PC's text replaces the local edit rather than appearing beside it.
        app.onNodeWithText("Проснулся поздно.").assertDoesNotExist()

        app.onNodeWithText("Утро").performClick()
        app.inDialog("История версий").performClick()
        // The history now holds both earlier texts: the local edit and the original.
        inHistory("Проснулся поздно.")
        inHistory("Проснулся рано и пошёл гулять.")
    }
}
