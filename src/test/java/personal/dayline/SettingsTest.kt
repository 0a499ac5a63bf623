/*
 * UI tests of the settings dialog under Robolectric on a tall screen. One saves the sport and
 * service sections and reads them back after the activity is recreated. One checks the Test
 * button's message for each bridge answer. One checks that the energy calculator's result becomes
 * the food page's goal. HostRule runs first and provides the fake server. service() opens the
 * Service section and enters a connection code.
 */
package personal.dayline

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A tall phone: the settings and calculator dialogs fit without scrolling.
@Config(qualifiers = "w360dp-h1200dp")
class SettingsTest {
    @get:Rule(order = 0)
    val host = HostRule()

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * Each call replaces the whole code field, so a code from an earlier call does not linger.
     */
    private fun service(code: String) {
        app.openSettings()
        app.inDialog("Сервис").performClick()
        app.dialogField("Код подключения").performTextReplacement(code)
    }

    @Test
    fun savedSettingsSurviveARestart() {
        app.openSettings()
        app.inDialog("Спорт").performClick()
        app.inDialog("Вручную").performClick()
        app.dialogField("ккал в день").performTextReplacement("2100")
        app.inDialog("Сервис").performClick()
        app.dialogField("Адрес ПК").performTextReplacement("https://diary-service.example/")
        app.dialogField("Код подключения").performTextReplacement("code-0123456789-abcdef")
        app.inDialog("Save").performClick()
        // Save closes the dialog, so no "Settings" title is left.
        app.onNodeWithText("Settings").assertDoesNotExist()
        app.activity.recreate()
        // recreate builds a new activity whose diary loads asynchronously, so the values are read
        // only once it reports initialized.
        app.waitUntil(5_000) { app.activity.diary.initialized }
        val diary = app.activity.diary
        // The trailing slash typed into the address is gone once saved. The factor, never touched
        // here, reads 1.6.
        assertEquals(listOf("https://diary-service.example", "code-0123456789-abcdef", "1.6", "2100"),
            listOf(diary.endpoint, diary.token, diary.factor, diary.kcalGoal))
        app.openSettings()
        listOf("ПК: https://diary-service.example", "Код подключения задан", "2100 ккал в день").forEach { app.shows(it) }
        app.inDialog("Сервис").performClick()
        app.dialogField("Адрес ПК").assert(hasText("https://diary-service.example"))
    }

    @Test
    fun testReportsTheBridgeAnswer() {
        // The fake bridge accepts only this token, so the first Test sees a wrong code and the
        // second sees a live PC.
        host.server.bridgeToken = "right-code-0123456789"
        service("wrong-code-0123456789")
        app.inDialog("Test").performClick()
        app.shows("Неверный код подключения")
        service("right-code-0123456789")
        app.inDialog("Test").performClick()
        app.shows("ПК на связи")
        // A PC on the home network may answer plain http.
        val pc = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Port 0 asks the system for a free loopback port, which is read back from pc.address. A
        // zero length in sendResponseHeaders means a chunked body. The body reports ok as false,
        // which the app shows as the PC not confirming the connection.
        pc.createContext("/health") { it.sendResponseHeaders(200, 0); it.responseBody.use { body -> body.write("""{"ok":false}""".toByteArray()) } }
        pc.start()
        try {
            service("right-code-0123456789")
            app.dialogField("Адрес ПК").performTextReplacement("http://127.0.0.1:${pc.address.port}")
            app.inDialog("Test").performClick()
            app.shows("ПК не подтвердил подключение")
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it running
            // for later tests.
            pc.stop(0)
        }
    }

    @Test
    fun calculatedGoalIsUsedByTheFoodPage() {
        app.openSettings()
        app.inDialog("Спорт").performClick()
        app.inDialog("Калькулятор").performClick()
        app.dialogField("Возраст").performTextReplacement("30")
        app.dialogField("Рост, см").performTextReplacement("180")
        app.dialogField("Вес, кг").performTextReplacement("80")
        app.inDialog("Мужской").performClick()
        // Scrolls to and chooses the first radio button anywhere in the tree.
        app.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton)).onFirst().performScrollTo().performClick()
        app.inDialog("Рассчитать").performClick()
        app.shows("Оценка поддержания: 2725 ккал в день")
        // Choosing to lose weight sets 2450, which is 275 below the 2725 maintenance estimate.
        // Saving returns to the food page.
        app.inDialog("Снизить вес").performClick()
        app.inDialog("Сохранить").performClick()
        // Back on the food page: the day's totals against the new goal.
        app.shows("Цель 2450")
        app.shows("До цели 2450 ккал")
        assertEquals("2450", app.activity.diary.kcalGoal)
        // The calculator's inputs are kept in the "energy-profile" feature, with age stored as the
        // string 30.
        assertEquals("30", app.activity.diary.db.feature("energy-profile")!!.getString("age"))
    }
}
