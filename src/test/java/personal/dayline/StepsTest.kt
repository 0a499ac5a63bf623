/*
 * Checks that steps from the fake Health Connect store reach the activity page. One record starts
 * just after local midnight and one falls in the hour before it. The records are added by a rule
 * ordered between HostRule and the activity, so they exist before the app first reads steps.
 */
package personal.dayline

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import personal.dayline.stubs.FakeHealthConnect

@RunWith(RobolectricTestRunner::class)
class StepsTest {
    private val today = LocalDate.now()
    /**
     * Today's local midnight in the system zone; both records are placed relative to it.
     */
    private val midnight = today.atStartOfDay(ZoneId.systemDefault()).toInstant()

    @get:Rule(order = 0)
    val host = HostRule()

    // 7 500 steps just after midnight, 2 000 in the last hour of yesterday.
    @get:Rule(order = 1)
    val steps = object : ExternalResource() {
        override fun before() {
            host.health.steps += FakeHealthConnect.Steps(midnight, midnight.plusSeconds(900), 7_500)
            // Ends a minute before midnight, so the record falls wholly on yesterday.
            host.health.steps += FakeHealthConnect.Steps(midnight.minusSeconds(3_600), midnight.minusSeconds(60), 2_000)
        }
    }

    @get:Rule(order = 2)
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun todaysStepsShowOnTheActivityPage() {
        app.onNodeWithText("Активность").performClick()
        // stepText groups digits with a narrow no-break space.
        val todayRow = "7\u202f500 / 10\u202f000"
        // idleUntil lets the app's background reads run and returns whether the row appeared in
        // time.
        assertTrue(host.idleUntil { app.onAllNodesWithText(todayRow).fetchSemanticsNodes().isNotEmpty() })
        // Yesterday's steps count for the week unless today is Monday.
        val week = if (today.dayOfWeek == DayOfWeek.MONDAY) "7\u202f500" else "9\u202f500"
        // The weekly goal shows as 70 000, seven times the daily 10 000. On a Monday yesterday's 2
        // 000 belongs to last week; otherwise the week holds 7 500 plus 2 000.
        app.onNodeWithText("$week / 70\u202f000").assertExists()
    }
}
