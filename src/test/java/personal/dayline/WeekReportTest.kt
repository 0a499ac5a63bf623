/*
 * UI tests of the weekly screens: the closed-week report, the weekly quest, the perfect-day award,
 * and a report whose text was generated twice. DiaryRule sits between HostRule and the activity
 * and seeds the database according to the test method's name, so each case starts with its own
 * entries and features. Report dates come from latestClosedWeek and the award day from the clock.
 * Tests that recreate the activity drive the compose clock by hand with idleFor before checking
 * that a seen item stays closed.
 */
package personal.dayline

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WeekReportTest {
    /**
     * The report week's dates are offsets from this day, up to plusDays(6).
     */
    private val week = latestClosedWeek()
    private val now = LocalDateTime.now()
    // WeekCenter judges today from 21:00, yesterday before.
    private val awardDay = if (now.hour >= 21) now.toLocalDate() else now.toLocalDate().minusDays(1)

    @get:Rule(order = 0)
    val host = HostRule()

    @get:Rule(order = 1)
    val diary = DiaryRule { test ->
        when (test) {
            "closedWeekOpensItsReportOnce" -> {
                // Three food days of 700, 500 and 600 kcal make 1 800 in all, or 600 a day.
                // Protein is 55 + 25 + 45 = 125, or 41,7 g a day.
                add(week, "food", foodOf(Triple("овсянка", 400.0, 15.0), Triple("курица", 300.0, 40.0)))
                add(week.plusDays(1), "food", foodOf(Triple("суп", 500.0, 25.0)))
                add(week.plusDays(2), "food", foodOf(Triple("рыба", 600.0, 45.0)))
                // Weigh-ins on days 0, 3 and 6 give the -0,6 kg difference and the -0,7 kg weekly
                // trend checked below.
                add(week, "weight", weightOf(80.0))
                add(week.plusDays(3), "weight", weightOf(79.7))
                add(week.plusDays(6), "weight", weightOf(79.4))
                add(week.plusDays(2), "workout", workoutOf("Бег", "duration_min" to 30.0, "distance_km" to 5.0))
                add(week.plusDays(4), "thought", thoughtOf("Неделя", "Неделя прошла спокойно. #итоги",
                    cardOf("c1", "Неделя прошла спокойно", "Неделя прошла спокойно", "итоги")))
            }
            "acceptedQuestCompletesWithAMatchingWorkout" -> {
                add(week.plusDays(1), "food", foodOf(Triple("суп", 500.0, 25.0)))
                // With the report already marked seen, it does not open at start.
                reportSeen()
            }
            "perfectDayIsCelebratedOnce" -> {
                // The goals are set before any profile exists, so they apply to the award day.
                // Lunch and dinner match the 2 000 kcal goal exactly, and the day also has a
                // weight, a workout and a thought.
                goals("1.6", "2000")
                add(awardDay, "weight", weightOf(75.0))
                add(awardDay, "food", foodOf(Triple("обед", 1200.0, 70.0), Triple("ужин", 800.0, 50.0)))
                add(awardDay, "workout", workoutOf("Приседания", "sets" to 3.0, "reps" to 15.0))
                add(awardDay, "thought", thoughtOf("План", "Составил план. #работа", cardOf("c2", "План", "Составил план", "работа")))
                reportSeen()
            }
            "reportShowsTheLatestTextOfAnEditedWeek" -> {
                // Two texts saved for the week, the second after a regeneration; the week then changed.
                add(week.plusDays(1), "food", foodOf(Triple("суп", 500.0, 25.0)))
                // r1 and r2 are two texts for the same week and kind. The snapshot names r2, and
                // r2's text is what the test expects to see.
                add(week, WEEK_FOOD, JSONObject().put("text", "Первый отчёт"), "r1")
                add(week, WEEK_FOOD, JSONObject().put("text", "Второй отчёт"), "r2")
                db.putFeature("report-snapshot:$week:$WEEK_FOOD", JSONObject().put("id", "r2"))
            }
        }
    }

    @get:Rule(order = 2)
    val app = createAndroidComposeRule<MainActivity>()

    private fun shows(text: String) = app.shows(text, substring = true)

    // Runs the restarted screen's delayed effects: the clock moves on while database work lands.
    private fun idleFor(millis: Long) = repeat((millis / 100).toInt()) {
        app.mainClock.advanceTimeBy(100)
        Thread.sleep(50)
        app.waitForIdle()
    }

    /**
     * After tapping Next, waits up to ten seconds for the title to appear as part of any text.
     */
    private fun next(title: String) {
        app.onNodeWithText("Дальше").performClick()
        shows(title)
    }

    @Test
    fun closedWeekOpensItsReportOnce() {
        shows("Итоги недели")
        // The report's text comes from the service once the sync it scheduled has run.
        assertTrue(host.idleUntil(40) { app.activity.diary.entries.count { isWeekReport(it.kind) } == 3 })
        // The fake server received exactly the food, thoughts and workout jobs.
        assertEquals(setOf(WEEK_FOOD, WEEK_THOUGHTS, WEEK_WORKOUT), host.server.jobs.values.map { it.getString("kind") }.toSet())
        next("Наблюдения по питанию и весу")
        listOf("Дней с записями: 3 из 7", "В среднем записано 600 ккал в день", "Белок в среднем: 41,7 г",
            "Замеров: 3", "Разница первого и последнего замера: -0,6 кг", "Тренд: -0,7 кг в неделю",
            "Еда записана в 3 дн. из 7.").forEach { shows(it) }
        next("Наблюдения по тренировкам")
        listOf("Тренировки: 1 · было 0", "Активные дни: 1 · было 0", "Записано 30 мин тренировок",
            "Тренировок: 1. Активных дней: 1. Минут в тренировках: 30.").forEach { shows(it) }
        next("Мысль в продолжение")
        listOf("Полных записей: 1 · идей: 1", "Записей мыслей за неделю: 1. Первая — «Неделя».").forEach { shows(it) }
        // The placeholder is gone because the server's text has arrived.
        app.onNodeWithText("Текст появится после обработки на ПК.").assertDoesNotExist()
        app.onNodeWithText("Готово").performClick()
        // Done closes the dialog headed with the week's diary.
        app.waitUntil(5000) { app.onAllNodesWithText("Дневник за неделю").fetchSemanticsNodes().isEmpty() }
        // Seen once: the next start leaves it closed.
        app.activity.recreate()
        idleFor(4000)
        // After recreation and four simulated seconds, the report has not reopened.
        app.onNodeWithText("Итоги недели").assertDoesNotExist()
    }

    @Test
    fun acceptedQuestCompletesWithAMatchingWorkout() {
        val db = { app.activity.diary.db }
        val thisWeek = stepWeekStart(LocalDate.now())
        // The app writes the quest for the current step week after it starts, so the test waits
        // for it before reading.
        app.waitUntil(10_000) { db().feature("quest:$thisWeek") != null }
        val offered = db().feature("quest:$thisWeek")!!.questProgress()
        assertEquals("offered", offered.status)
        // Looks up the offered quest in the readQuests catalog to learn its title, tokens and
        // measure.
        val quest = readQuests(app.activity).single { it.id == offered.id }
        app.onNodeWithText("Активность").performClick()
        shows("Квест недели")
        app.onNodeWithText(quest.title).performScrollTo().assertExists()
        app.onNodeWithText("Принять").performScrollTo().performClick()
        shows("Квест принят")
        assertEquals("accepted", db().feature("quest:$thisWeek")!!.questProgress().status)
        // A workout today that meets the quest's measure.
        val done = workoutOf(quest.tokens.first()).apply { if (quest.measure.isNotBlank()) put(quest.measure, quest.minimum) }
        // The workout is named after the quest's first token, and its measure is set to the
        // minimum, the lowest value that counts. It is saved on the UI thread, and refresh makes
        // the diary state pick up the new entry.
        app.runOnUiThread {
            app.activity.diary.db.save(Entry("quest-workout", LocalDate.now(), "workout", done), null)
            app.activity.diary.refresh()
        }
        shows("Квест выполнен!")
        // The completion date is formatted as day and short month in Russian.
        shows("Выполнено " + LocalDate.now().format(DateTimeFormatter.ofPattern("d MMM", Locale.forLanguageTag("ru"))))
        assertEquals("completed", db().feature("quest:$thisWeek")!!.questProgress().status)
        app.onNodeWithText("Закрыть").performClick()
        app.waitUntil(5000) { app.onAllNodesWithText("Квест выполнен!").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun perfectDayIsCelebratedOnce() {
        shows("Идеальный день!")
        // The award is stored as a day-award feature for that day, and it does not show again
        // after the restart below.
        assertNotNull(app.activity.diary.db.feature("day-award:$awardDay"))
        app.onNodeWithText("Закрыть").performClick()
        app.waitUntil(5000) { app.onAllNodesWithText("Идеальный день!").fetchSemanticsNodes().isEmpty() }
        app.activity.recreate()
        idleFor(4000)
        app.onNodeWithText("Идеальный день!").assertDoesNotExist()
    }

    // With two texts saved for the week, the newest one shows.
    @Test
    fun reportShowsTheLatestTextOfAnEditedWeek() {
        shows("Итоги недели")
        next("Наблюдения по питанию и весу")
        // The newer text, r2, shows instead of the first one.
        shows("Второй отчёт")
    }
}
