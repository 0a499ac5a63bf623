/*
 * Checks, under Robolectric, that pairing by QR scan leaves the app unpaired when a scan is
 * abandoned or its code is refused. HostRule has order 0, so it wraps the compose rule and is set
 * up before MainActivity launches. The test opens the Service section of settings, starts a scan
 * and drives the Device from app.device() through it. After each attempt, unpaired() checks both
 * the dialog and the stored preferences.
 */
package personal.dayline

import android.content.Context
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp") // the settings dialog fits without scrolling
class PairingTest {
    @get:Rule(order = 0)
    val host = HostRule()

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    /** Settings still show the unpaired app, ready for another scan or a save. */
    private fun unpaired() {
        listOf("ПК: https://diary-bridge.example", "Код подключения не задан").forEach { app.inDialog(it).assertExists() }
        app.dialogField("Адрес ПК").assert(hasText("https://diary-bridge.example"))
        app.inDialog("Сканировать QR-код").assertIsEnabled()
        app.inDialog("Save").assertIsEnabled()
        // The dialog alone could show an address that was never saved, so the missing "endpoint"
        // key in the "diary" preferences is what proves nothing was stored.
        assertFalse(app.activity.getSharedPreferences("diary", Context.MODE_PRIVATE).contains("endpoint"))
    }

    @Test
    fun cancelledScanChangesNothingAndAFaultyCodeIsExplained() {
        val device = app.device()
        app.openSettings()
        app.inDialog("Сервис").performClick()
        app.inDialog("Сканировать QR-код").performClick()
        device.follow()
        // back() must report that it handled the press, and the same settings state is expected
        // afterwards, so cancelling the scan has no side effect.
        assertTrue(device.back())
        unpaired()

        app.inDialog("Сканировать QR-код").performClick()
        device.follow()
        // The payload is well formed, so the refusal comes only from its url, whose host is a
        // public address rather than one on a home network.
        device.scanQr("""{"type":"dayline","version":1,"url":"https://8.8.8.8:8765","token":"code-0123456789-abcdef"}""")
        // awaitText idles the app and its sync work for up to 30 seconds and fails with the text's
        // name if it never appears.
        app.awaitText(host, "QR-код должен указывать на ПК в домашней сети")
        unpaired()
    }
}
