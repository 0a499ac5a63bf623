/*
 * Starts MainActivity on a host prepared by HostRule, which runs first by rule order, and checks
 * that the three tab labels are shown.
 */
package personal.dayline

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val host = HostRule()

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheThreeTabs() {
        listOf("Активность", "Еда и вес", "Мысли").forEach { app.onNodeWithText(it).assertExists() }
    }
}
