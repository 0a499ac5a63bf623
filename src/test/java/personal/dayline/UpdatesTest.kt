/*
 * Checks the manual update check on the Service page against the fake server. With no offer, the
 * app says it is current. A signed APK built by buildUpdateApk is handed to the Android installer.
 * An APK with one altered byte is refused, and no installer is started. checkNow and update each
 * wait for their label before tapping.
 */
package personal.dayline

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import personal.dayline.stubs.buildUpdateApk

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    @get:Rule(order = 0)
    val host = HostRule()

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    private fun shows(text: String) = app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // Waits out any running check, so the tap is not dropped as busy.
    private fun checkNow() {
        assertTrue(host.idleUntil { shows("Проверить обновления") })
        app.onNodeWithText("Проверить обновления").performScrollTo().performClick()
    }

    private fun update(name: String) {
        // The offer is recognised by its version name, so each step waits for the name just
        // offered.
        assertTrue(host.idleUntil { shows("Доступна версия $name") })
        app.onNodeWithText("Обновить").performScrollTo().performClick()
    }

    @Test
    fun manualCheckOffersTheReleaseAndOnlyASignedApkGoesToTheInstaller() {
        openService()
        checkNow()
        // Before any offer the server has nothing newer, so the first check reports that the
        // latest version is installed.
        assertTrue(host.idleUntil { shows("Установлена последняя версия") })

        host.server.offerUpdate(101, "1.1", "Исправления", buildUpdateApk(101, "1.1"))
        // Lets the shadowed package manager report that this app may request package installs.
        shadowOf(app.activity.packageManager).setCanRequestPackageInstalls(true)
        checkNow()
        update("1.1")
        assertTrue(host.idleUntil { shows("Подтверди обновление в окне Android") })
        // nextStartedActivity returns and removes the intent the app started, here a view intent
        // typed as an APK.
        val install = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)

        // A changed byte in a signed entry: size and SHA-256 match the offer, the signature doesn't.
        host.server.offerUpdate(102, "1.2", "", tamper(buildUpdateApk(102, "1.2"), "assets/quests.json"))
        checkNow()
        update("1.2")
        assertTrue(host.idleUntil { shows("Подпись или версия APK не совпала с приложением") })
        // Null means no activity was started after the installer intent was taken.
        assertEquals(null, shadowOf(app.activity).nextStartedActivity)
    }

    private fun openService() {
        app.openSettings()
        app.onNodeWithText("Сервис").performClick()
    }

    // The archive rewritten with one byte of [name] changed, every other entry as it was.
    private fun tamper(apk: ByteArray, name: String): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            ZipInputStream(apk.inputStream()).use { input ->
                generateSequence { input.nextEntry }.forEach { entry ->
                    val data = input.readBytes()
                    // Adds one to the middle byte, wrapping past 127 through toByte. The named
                    // entry must be non-empty, or the index fails.
                    if (entry.name == name) data[data.size / 2] = (data[data.size / 2] + 1).toByte()
                    // Only the name is copied, plus method, size and CRC for stored entries. Other
                    // entries are recompressed with the stream's default deflate.
                    zip.putNextEntry(ZipEntry(entry.name).apply {
                        // A stored entry must carry its size and CRC before it is written, or
                        // ZipOutputStream rejects it. The CRC is taken over the altered data.
                        if (entry.method == ZipEntry.STORED) {
                            method = ZipEntry.STORED
                            size = data.size.toLong()
                            crc = CRC32().apply { update(data) }.value
                        }
                    })
                    // readBytes above consumed the entry, so data is its whole uncompressed
                    // content.
                    zip.write(data)
                    zip.closeEntry()
                }
            }
        }
        return out.toByteArray()
    }
}
