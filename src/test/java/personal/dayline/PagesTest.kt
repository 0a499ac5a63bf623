package personal.dayline

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import personal.dayline.stubs.FakeHealthConnect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    /**
     * The real date, since the app shows the current day.
     */
    private val today = LocalDate.now()
    private val yesterday = today.minusDays(1)
    /**
     * Dates are formatted in Russian, as the app shows them.
     */
    private val ru = Locale.forLanguageTag("ru")

    @get:Rule(order = 0)
    val host = HostRule()

    // Food, weights, workouts, thoughts, a summary and a food draft over several days.
    @get:Rule(order = 1)
    val diary = DiaryRule {
        // A one-minute step record from midnight lands today.
        val start = today.atStartOfDay(ZoneId.systemDefault()).toInstant()
        host.health.steps += FakeHealthConnect.Steps(start, start.plusSeconds(60), 4321)
        goals("1.6", "2000")
        add(today, "food", foodOf(Triple("гречка", 330.0, 12.0), Triple("курица", 240.0, 35.0)))
        add(today.minusDays(3), "weight", weightOf(80.0))
        add(today, "weight", weightOf(79.4))
        add(today.minusDays(8), "workout", workoutOf("Жим лёжа", "sets" to 3.0, "reps" to 12.0, "weight_kg" to 35.0))
        add(today, "workout", workoutOf("Жим лёжа", "sets" to 3.0, "reps" to 12.0, "weight_kg" to 40.0))
        add(today.minusDays(3), "thought", thoughtOf("Утренние мысли", "Гулять по утрам полезно. #здоровье Купить велосипед к лету. #покупки",
            cardOf("c1", "Гулять по утрам", "Гулять по утрам полезно", "здоровье"),
            cardOf("c2", "Купить велосипед", "Купить велосипед к лету", "покупки")))
        add(yesterday, "summary", thoughtOf("Сводка: здоровье", "Заметок с тегом #здоровье: 1."))
        // A pending food draft for yesterday, pointing at a capture file in the app's files.
        db.queue(Pending("draft-1", yesterday, "food", "${context.filesDir}/capture/draft-1.json"))
        reportSeen()
    }

    @get:Rule(order = 2)
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * Waits up to 10 seconds until no node shows the text.
     */
    private fun gone(text: String) =
        app.waitUntil(10_000) { app.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun activityPageShowsStepsCalendarAndTheDaysWorkouts() {
        app.onNodeWithText("Активность").performClick()
        // U+202F, a narrow no-break space, groups thousands in the Russian format.
        app.shows("4\u202f321 / 10\u202f000")
        // Beating the earlier 35 kg makes today a high day in the calendar.
        val spoken = DateTimeFormatter.ofPattern("d MMMM yyyy", ru)
        app.onNodeWithContentDescription(today.format(spoken) + ", высокий результат").assertExists()
        app.shows("Тренировки · сегодня")
        app.onNodeWithText("3×12 · 40 кг").performScrollTo().performClick()
        app.onNode(hasText("Повторения")).performTextReplacement("15")
        app.onNodeWithText("Сохранить").performClick()
        app.shows("3×15 · 40 кг")
        // The edit reaches the stored entry, not just the screen.
        assertEquals(15.0, app.activity.diary.entries.single { it.kind == "workout" && it.date == today }.result.number("reps"))
        // Only the × inside the bench-press card is clicked, which deletes that workout.
        app.onNode(hasText("×") and hasAnyAncestor(hasText("Жим лёжа", substring = true))).performClick()
        app.shows("Тренировок нет")
        // A repeated workout can be taken back from its feedback card.
        app.runOnUiThread { app.activity.diary.repeatWorkout(workoutOf("Планка", "duration_min" to 5.0)) {} }
        app.shows("Повторено: Планка")
        app.shows("5 мин")
        app.onNodeWithText("Отменить").performScrollTo().performClick()
        gone("Повторено: Планка")
        app.shows("Тренировок нет")
        assertTrue(app.activity.diary.entries.none { it.kind == "workout" && it.date == today })
    }

    // A refused number is shown; once corrected, the workout saves.
    @Test
    fun workoutDialogSavesOnceANumberIsCorrected() {
        app.onNodeWithText("Активность").performClick()
        app.onNodeWithText("3×12 · 40 кг").performScrollTo().performClick()
        // A negative repetition count is refused and named in the message.
        app.onNode(hasText("Повторения")).performTextReplacement("-5")
        app.onNodeWithText("Сохранить").performClick()
        app.shows("Проверь: Повторения")
        app.onNode(hasText("Повторения")).performTextReplacement("15")
        app.onNodeWithText("Сохранить").performClick()
        app.shows("3×15 · 40 кг")
    }

    @Test
    fun foodPageShowsTheDayAndMarksAFastingDay() {
        listOf("570 ккал", "До цели 1430 ккал", "Цель 2000", "47 г", "80 г", "гречка", "330 ккал", "курица",
            "79,4 кг", "−0,6 кг с прошлого замера").forEach { app.shows(it) }
        // Today is the latest day, so the forward arrow is disabled.
        app.onNodeWithText("→").assertIsNotEnabled()
        app.onNodeWithText("←").performScrollTo().performClick()
        val day = yesterday.format(DateTimeFormatter.ofPattern("d MMMM", ru))
        app.shows(day)
        app.onNodeWithText("→").assertIsEnabled()
        // The day's food draft blocks the fasting mark until it is discarded.
        app.shows("Черновик · $day")
        app.onNodeWithText("Голод").assertDoesNotExist()
        // Only the draft shows a × here; discarding it removes it from the pending queue.
        app.onNodeWithText("×").performScrollTo().performClick()
        gone("Черновик · $day")
        assertTrue(app.activity.diary.db.pending().none { it.id == "draft-1" })
        app.onNodeWithText("Голод").performScrollTo().performClick()
        app.onNodeWithText("Отметить").performClick()
        // Marking a fast adds a "fast" entry for yesterday.
        app.shows("↓ День завершён · 0 ккал")
        assertTrue(app.activity.diary.entries.any { it.kind == "fast" && it.date == yesterday })
        app.onNodeWithText("↺ Отменить").performScrollTo().performClick()
        app.shows("Голод")
        assertTrue(app.activity.diary.entries.none { it.kind == "fast" })
    }

    @Test
    @Config(qualifiers = "w360dp-h1200dp") // a tall phone: the whole list is laid out
    fun thoughtsPageListsSearchesAndSummarisesATag() {
        app.onNodeWithText("Мысли").performClick()
        listOf("Гулять по утрам", "Купить велосипед", "#здоровье", "#покупки").forEach { app.shows(it) }
        app.onNodeWithText("Записи").performClick()
        app.shows("Утренние мысли")
        app.shows("Полная запись", substring = true)
        app.onNodeWithText("Сводки").performClick()
        app.shows("Сводка: здоровье")
        app.onNodeWithText("Идеи").performClick()
        // Search keeps the matching idea and marks the match.
        app.onNodeWithText("Поиск по мыслям").performTextInput("утрам")
        gone("Купить велосипед")
        // The unmerged tree exposes the title's own text with its styles.
        val title = app.onNodeWithText("Гулять по утрам", useUnmergedTree = true).fetchSemanticsNode()
        val marked = title.config[SemanticsProperties.Text].single().spanStyles.single()
        // "утрам" covers characters 10 to 15 of "Гулять по утрам".
        assertEquals(10 to 15, marked.start to marked.end)
        app.onNodeWithText("Поиск по мыслям").performTextClearance()
        // A tag chip filters the ideas and its summary goes to the service.
        app.onNodeWithText("#покупки").performClick()
        gone("Гулять по утрам")
        app.shows("Купить велосипед")
        app.onNodeWithText("Сводка по тегу").performClick()
        assertTrue(host.idleUntil(30) { app.activity.diary.entries.any { it.result.string("title") == "Сводка: покупки" } })
        val job = host.server.jobs.values.single { it.getString("kind") == "summary" }
        assertEquals("покупки", job.getString("text"))
        // The job carries the tag as text and the filtered idea c2 as a candidate.
        assertEquals("c2", job.getJSONArray("candidates").getJSONObject(0).getString("id"))
        app.onNodeWithText("Сводки").performClick()
        app.shows("Сводка: покупки")
    }
}
