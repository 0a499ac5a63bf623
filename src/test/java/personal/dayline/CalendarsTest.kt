/*
 * Robolectric tests of the calendars. The food-and-weight and thoughts calendars open as dialogs,
 * the activity calendar sits on its page, and a sample preview is under settings. A rule stores
 * one thought on the 10th of the previous month before MainActivity starts. Helpers find a month
 * by its Russian header, a day cell by its spoken date and a month arrow by its description,
 * looking inside dialogs unless a page scope is passed. Each test moves months with the arrows and
 * picks a day, then checks the header and the page that follow.
 */
package personal.dayline

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalendarsTest {
    /**
     * Russian month names, as the calendars print them.
     */
    private val ru = Locale.forLanguageTag("ru")
    /**
     * Taken from the real clock, so the tests follow the current month.
     */
    private val month = YearMonth.now()
    private val previous = month.minusMonths(1)

    @get:Rule(order = 0)
    val host = HostRule()

    // A thought recorded on the 10th of the previous month.
    @get:Rule(order = 1)
    val thought = object : ExternalResource() {
        override fun before() {
            DiaryDb(host.context).use {
                it.save(Entry("walk", previous.atDay(10), "thought",
                    JSONObject().put("title", "Прогулка").put("monologue", "Долго гуляли в парке.")), null)
            }
        }
    }

    @get:Rule(order = 2)
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * Matches nodes inside any dialog. It is the default scope of day and arrow.
     */
    private val inDialog = hasAnyAncestor(isDialog())

    // The month header as DiaryCalendar writes it: "Декабрь 2026".
    private fun header(shown: YearMonth) = DateTimeFormatter.ofPattern("LLLL yyyy", ru).format(shown)
        .replaceFirstChar { it.uppercase() }

    // A day cell, by its spoken date "15 ноября 2026".
    private fun day(date: LocalDate, scope: SemanticsMatcher = inDialog) = app.onNode(
        hasContentDescription(DateTimeFormatter.ofPattern("d MMMM yyyy", ru).format(date), substring = true) and
            hasClickAction() and scope)

    /**
     * The day text as the day page shows it, without a year.
     */
    private fun pageDay(date: LocalDate) = DateTimeFormatter.ofPattern("d MMMM", ru).format(date)

    /**
     * Next or previous month arrow, found by its description within the scope.
     */
    private fun arrow(next: Boolean, scope: SemanticsMatcher = inDialog) =
        app.onNode(hasContentDescription(if (next) "Следующий месяц" else "Предыдущий месяц") and scope)

    @Test
    fun nutritionCalendarTakesAPastDayButNotAFutureOne() {
        // The calendar opens on the current month.
        app.onNodeWithContentDescription("Календарь еды и веса").performClick()
        app.inDialog(header(month)).assertExists()
        arrow(next = false).performClick()
        app.inDialog(header(previous)).assertExists()
        // A past day can be picked: its page is shown and the dialog closes.
        day(previous.atDay(15)).performClick()
        app.onNodeWithText(pageDay(previous.atDay(15))).assertExists()
        app.inDialog(header(previous)).assertDoesNotExist()

        // It opens on the shown day's month; a day of next month stays unpicked.
        app.onNodeWithContentDescription("Календарь еды и веса").performClick()
        // Reopened, the calendar shows the month of the day now shown, not the current one.
        app.inDialog(header(previous)).assertExists()
        arrow(next = true).performClick()
        arrow(next = true).performClick()
        // Two steps forward reach next month.
        app.inDialog(header(month.plusMonths(1))).assertExists()
        day(month.plusMonths(1).atDay(15)).performClick()
        // A future day does not close the dialog.
        app.inDialog(header(month.plusMonths(1))).assertExists()
        // The page still shows the day picked before.
        app.onNodeWithText(pageDay(previous.atDay(15))).assertExists()
    }

    @Test
    fun activityCalendarShowsTheWorkoutsOfAPickedDay() {
        app.onNodeWithText("Активность").performClick()
        // Not in any dialog: the activity calendar lives on the page itself.
        val page = !inDialog
        app.onNode(hasText(header(month)) and page).assertExists()
        arrow(next = false, page).performClick()
        app.onNode(hasText(header(previous)) and page).assertExists()
        // Scrolled into view first, since the page may not show the grid whole.
        day(previous.atDay(15), page).performScrollTo().performClick()
        // The workouts heading names the picked day.
        app.onNodeWithText("Тренировки · " + pageDay(previous.atDay(15))).assertExists()
        arrow(next = true, page).performClick()
        app.onNode(hasText(header(month)) and page).assertExists()
    }

    @Test
    fun thoughtsCalendarListsTheRecordsOfADay() {
        app.onNodeWithText("Мысли").performClick()
        app.onNodeWithContentDescription("Календарь мыслей").performClick()
        app.inDialog(header(month)).assertExists()
        arrow(next = false).performClick()
        app.inDialog(header(previous)).assertExists()
        day(previous.atDay(10)).performClick()
        // The picked day lists its records in the dialog, including the seeded thought's title.
        app.inDialog(pageDay(previous.atDay(10))).assertExists()
        app.inDialog("Полные записи").assertExists()
        app.inDialog("Прогулка").assertExists()
        arrow(next = true).performClick()
        // The forward arrow returns to the current month.
        app.inDialog(header(month)).assertExists()
    }

    @Test
    fun previewShowsSampleMonthsOnEachTab() {
        openService()
        app.onNodeWithText("Календари").performScrollTo().performClick()
        // The preview uses a fixed sample month, not today's.
        app.inDialog("Декабрь 2026").assertExists()
        day(LocalDate.of(2026, 12, 14)).performClick()
        // A sample day shows a fixed totals line.
        app.inDialog("14.12 · 2052 ккал · 110 г белка").assertExists()
        arrow(next = true).performClick()
        app.inDialog("Январь 2027").assertExists()
        // A tab goes back to the sample month.
        app.inDialog("Мысли").performClick()
        // Switching tab resets to the sample month, even after moving to January.
        app.inDialog("Декабрь 2026").assertExists()
        arrow(next = false).performClick()
        app.inDialog("Ноябрь 2026").assertExists()
        app.inDialog("Закрыть").performClick()
        // Closing the preview goes back to settings.
        app.onNodeWithText("Settings").assertExists()
    }

    /**
     * Here the service entry is found by text anywhere, not only inside a dialog.
     */
    private fun openService() {
        app.openSettings()
        app.onNodeWithText("Сервис").performClick()
    }
}
