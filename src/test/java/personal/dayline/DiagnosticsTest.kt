/*
 * Drives MainActivity under Robolectric from the settings' service section into diagnostics, then
 * checks two ways of copying the trace to the clipboard: the Copy button shown with the trace, and
 * the service section's own copy action, which also shows a toast.
 */
package personal.dayline

import android.content.ClipboardManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    /**
     * Order 0 makes HostRule wrap the compose rule, so its setup runs before the activity launches
     * and its teardown after it closes.
     */
    @get:Rule(order = 0)
    val host = HostRule()

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    private val clipboard get() = app.activity.getSystemService(ClipboardManager::class.java)

    private fun copied() = clipboard.primaryClip?.getItemAt(0)?.text?.toString().orEmpty()

    @Test
    fun diagnosticsShowTheTraceAndCopyIt() {
        openService()
        app.onNodeWithText("Диагностика").performScrollTo().performClick()
        app.onNodeWithText("Экран создан", substring = true).assertExists()
        app.onNodeWithText("Copy").performClick()
        // assertTrue's first argument is its failure message, so a failure prints what was copied.
        assertTrue(copied(), copied().startsWith("Дневник ") && "Экран создан" in copied())
        app.onNodeWithText("Copy").assertDoesNotExist()

        // Clearing first means the next check sees only what the second action copied.
        clipboard.clearPrimaryClip()
        app.onNodeWithText("Скопировать диагностику").performScrollTo().performClick()
        assertTrue(copied(), "Экран создан" in copied())
        assertEquals("Диагностика скопирована", ShadowToast.getTextOfLatestToast())
    }

    private fun openService() {
        app.openSettings()
        app.onNodeWithText("Сервис").performClick()
    }
}
