/*
 * Queues two requests through DiaryState.composeRequest and checks how the fake server's answers
 * come back as pending jobs. A food text returns with parsed items ready for confirmation, and the
 * server records it as acknowledged. A thought whose audio is not real WAV data returns with no
 * result and a non-blank problem.
 */
package personal.dayline

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule(order = 0)
    val host = HostRule()

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun queuedJobsComeBackForReviewOrWithTheirFailure() {
        val state = app.activity.diary
        val today = LocalDate.now()
        // The file has a .wav name but holds plain text, so processing it fails.
        val audio = File(state.capture, "not-a-wav.wav").apply { writeText("noise") }
        // composeRequest is called on the UI thread, as the activity would call it.
        app.runOnUiThread {
            state.composeRequest("food-1", "food", today, "гречка 200 г, 330 ккал", null, null, null) {}
            state.composeRequest("thought-1", "thought", today, "", null, audio, null) {}
        }
        // Waits until both jobs are listed and none is still marked automatic.
        assertTrue(host.idleUntil { state.pending.size == 2 && state.pending.none { it.automatic } })
        val food = state.pending.single { it.id == "food-1" }
        assertEquals("гречка", food.review!!.array("items").single().string("name"))
        assertEquals("Готово к подтверждению", food.problem)
        assertTrue(host.server.acknowledged.contains("food-1"))
        val thought = state.pending.single { it.id == "thought-1" }
        assertEquals(null, thought.review)
        assertTrue(thought.problem!!.isNotBlank())
        // The food job's review opens by itself, as composeRequest asked.
        assertEquals("food-1", state.draft?.id)
    }
}

/**
 * Reads MainActivity's private diary field by reflection, so tests can reach its state.
 */
internal val MainActivity.diary: DiaryState
    get() = MainActivity::class.java.getDeclaredField("diary").apply { isAccessible = true }.get(this) as DiaryState
