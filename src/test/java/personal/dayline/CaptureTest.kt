/*
 * Robolectric tests of the capture windows that add food, thoughts, weight and workouts, against
 * the fake service in HostRule. Native graphics mode gives real JPEG bytes for the photo.
 * DiaryRule seeds data by test name: a saved two-item food entry for savedFood tests, and a
 * workout three weeks back for workout tests. open taps a page button and waits for the
 * CaptureWindow dialog, tap clicks a view by id and then calls device.follow(), and sent reads the
 * server's jobs of one kind. Tests answer permission, camera, microphone or text prompts, then
 * check what went out and what the diary keeps.
 */
package personal.dayline

import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.time.LocalDate
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real JPEG bytes: the app decodes and re-encodes the photo
class CaptureTest {
    private val today = LocalDate.now()

    @get:Rule(order = 0)
    val host = HostRule()

    @get:Rule(order = 1)
    val diary = DiaryRule { test ->
        if (test.startsWith("savedFood")) add(today, "food", foodOf(Triple("гречка", 330.0, 12.0), Triple("курица", 240.0, 35.0)), "e-food")
        if (test.startsWith("workout")) add(today.minusWeeks(3), "workout", workoutOf("Жим лёжа", "sets" to 3.0, "reps" to 12.0, "weight_kg" to 40.0))
    }

    @get:Rule(order = 2)
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * Lazy, because the device needs the activity, which exists only once the rule has started it.
     */
    private val device by lazy { app.device() }
    /**
     * Read anew on each use, so it always reflects the current activity's diary.
     */
    private val state get() = app.activity.diary

    /** Taps the page's button and waits for the capture window it opens. */
    private fun open(button: String): CaptureWindow {
        app.onNode(hasText(button) and hasClickAction()).performClick()
        // Waits until the latest dialog is a CaptureWindow that is showing; earlier dialogs are
        // ignored.
        assertTrue(host.idleUntil { (ShadowDialog.getLatestDialog() as? CaptureWindow)?.isShowing == true })
        return ShadowDialog.getLatestDialog() as CaptureWindow
    }

    /** The window's shown button, label or message with exactly this text. */
    private fun CaptureWindow.text(text: String) = ArrayList<View>().also { window!!.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
        .firstOrNull { it.isShown && (it as TextView).text.toString() == text }

    private fun CaptureWindow.says(text: String) = text(text) != null

    private fun CaptureWindow.tap(id: Int) = findViewById<View>(id).performClick().also { device.follow() }

    /**
     * Server jobs of this kind, in the order the map's values give.
     */
    private fun sent(kind: String) = host.server.jobs.values.filter { it.getString("kind") == kind }

    @Test
    fun foodPhotoIsAskedAboutAnsweredAndSaved() {
        val photo = File(app.activity.cacheDir, "meal.jpg").apply {
            // A 64×48 blank bitmap saved as JPEG at quality 90.
            outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        val window = open("Еда")
        // Photo button, then camera permission, then the picture the camera returns.
        window.tap(R.id.capture_photo)
        device.answerPermission(true)
        device.takePhoto(photo)
        // No text with the photo: the service asks what it was.
        app.awaitText(host, "Уточнение")
        // Sent without text, the photo comes back as a question asking what was eaten.
        app.inDialog("Что ты съел и сколько? Например: «гречка 200 г, 350 ккал»").assertExists()
        assertFalse(window.isShowing)
        // The job's photo is base64; it must still start with the JPEG marker FF D8.
        val jpeg = Base64.getDecoder().decode(sent("food").single().getString("photo"))
        assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })
        app.dialogField("Ответ").performTextInput("гречка 200 г, 330 ккал")
        // The answer goes out with the photo and comes back as a review dialog.
        app.inDialog("Ответить").performClick()
        app.awaitText(host, "Проверка записи")
        // The answer went out with the photo.
        assertTrue(sent("food").any { it.getString("text") == "гречка 200 г, 330 ккал" && it.has("photo") })
        app.inDialog("Сохранить").performClick()
        // Exactly one row must show both the name and 330 ккал.
        assertTrue(host.idleUntil { app.onAllNodes(hasText("гречка") and hasText("330 ккал")).fetchSemanticsNodes().size == 1 })
        // The day's single food entry holds one item, with name and energy_portion read back.
        val item = state.entries.single { it.kind == "food" && it.date == today }.result.array("items").single()
        assertEquals("гречка" to 330.0, item.string("name") to item.number("energy_portion"))
        // Nothing is left queued after saving.
        assertTrue(state.db.pending().isEmpty())
    }

    @Test
    fun savedFoodItemIsCorrectedAndTheRestDeleted() {
        app.onNodeWithText("гречка").performScrollTo().performClick()
        app.dialogField("Исправление").performTextInput("150 г, 250 ккал")
        // The item is sent back with the correction, and its review comes back.
        app.inDialog("Исправить").performClick()
        // The item goes back to the service with the correction; its review comes back.
        app.awaitText(host, "250")
        // The job text is the item name, a newline, then the correction.
        assertEquals("гречка\n150 г, 250 ккал", sent("food").single().getString("text"))
        app.inDialog("Сохранить").performClick()
        assertTrue(host.idleUntil { app.onAllNodes(hasText("гречка") and hasText("250 ккал")).fetchSemanticsNodes().size == 1 })
        // The old 330 ккал row is gone: the item was replaced, not added.
        app.onNode(hasText("гречка") and hasText("330 ккал")).assertDoesNotExist()
        // The other item stayed in its entry, and deleting it removes the entry.
        app.onNodeWithText("курица").performScrollTo().performClick()
        app.inDialog("Удалить").performClick()
        assertTrue(host.idleUntil { app.onAllNodes(hasText("курица")).fetchSemanticsNodes().isEmpty() })
        // Across all stored entries, only the corrected item is left.
        assertEquals(listOf("гречка"), state.db.entries().flatMap { it.result.array("items") }.map { it.string("name") })
    }

    /** Opens the thought window with [seconds] of sound on the microphone, answers its prompt and taps stop [after] ms later. */
    private fun recordThought(after: Long?, seconds: Double = 3.0): CaptureWindow {
        app.onNodeWithText("Мысли").performClick()
        // The microphone is fed before the window opens, so recording has sound at once.
        device.feedMicrophone(seconds)
        return open("Мысль").apply {
            tap(R.id.capture_voice)
            device.answerPermission(true)
            // A clip shorter than a read may already have ended here, so only a stopped one is checked.
            after?.let { assertTrue(says("Идёт запись…")); Thread.sleep(it); tap(R.id.capture_voice) }
        }
    }

    @Test
    fun voiceThoughtGoesOutWhenStopped() {
        // Stopped 600 ms after recording starts.
        val window = recordThought(600)
        // Sending closes the window.
        assertTrue(host.idleUntil { sent("thought").isNotEmpty() })
        assertFalse(window.isShowing)
        // Stopped by the tap, long before the 3 s the microphone had.
        val wav = Base64.getDecoder().decode(sent("thought").single().getString("audio"))
        // The decoded audio must start with RIFF and its size must lie within the asserted bounds.
        assertTrue("${wav.size} bytes", String(wav, 0, 4) == "RIFF" && wav.size in 1_644..64_000)
    }

    @Test
    fun voiceTooShortIsNotSent() {
        // 20 ms of sound: the recording ends by itself under the recorder's 1 600-byte floor.
        val window = recordThought(null, 0.02)
        // The recording ends by itself, and the window says nothing was sent; the wait is given
        // 10.
        assertTrue(host.idleUntil(10) { window.says("Запись слишком короткая, ничего не отправлено") })
        // Neither a sent job nor a queued one is left.
        assertTrue(sent("thought").isEmpty() && state.db.pending().isEmpty())
    }

    @Test
    fun weightIsSavedAndAnUnreadableOneIsNot() {
        val window = open("Вес")
        val field = window.findViewById<EditText>(R.id.capture_weight)
        // A lone comma is not read as a weight.
        field.setText(",")
        window.text("Сохранить")!!.performClick()
        // The range message shows, the window stays open, and no weight entry is stored.
        assertTrue(window.says("Введите вес от 1 до 800 кг") && window.isShowing)
        assertTrue(state.db.entries().none { it.kind == "weight" })
        // A comma decimal is accepted as 72.5.
        field.setText("72,5")
        window.text("Сохранить")!!.performClick()
        app.awaitText(host, "72,5 кг")
        assertFalse(window.isShowing)
        assertEquals(72.5, state.entries.single { it.kind == "weight" }.result.number("weight_kg"))
    }

    @Test
    fun voiceWorkoutIsSaved() {
        app.onNodeWithText("Активность").performClick()
        device.feedMicrophone(2.0)
        // The fake service will return this text for the recorded audio.
        host.server.hear("жим лёжа 3х10 40 кг")
        open("Тренировка").tap(R.id.capture_voice)
        device.answerPermission(true)
        // The parsed workout shows as sets×reps and weight.
        app.awaitText(host, "3×10 · 40 кг")
        assertEquals("Жим лёжа", state.entries.single { it.kind == "workout" && it.date == today }.result.string("name"))
    }

    @Test
    fun workoutIsRepeatedFromItsTemplate() {
        app.onNodeWithText("Активность").performClick()
        // No workout today yet, only the seeded one three weeks back.
        app.awaitText(host, "Тренировок нет")
        val window = open("Тренировка")
        // The window offers the earlier workout as a template: its name over its details.
        assertTrue(window.says("Жим лёжа\n3×12 · 40 кг"))
        // Repeating saves it for today and closes the window.
        window.text("Повторить")!!.performClick()
        app.awaitText(host, "3×12 · 40 кг")
        assertFalse(window.isShowing)
        // Today's new entry keeps the template's name.
        assertEquals("Жим лёжа", state.entries.single { it.kind == "workout" && it.date == today }.result.string("name"))
    }
}
