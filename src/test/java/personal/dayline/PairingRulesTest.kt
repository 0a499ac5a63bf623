/*
 * Tests readPairingCode, which turns a QR code's JSON text into the server address and token, or
 * refuses it with one of four messages. The checks run in order: a Dayline code of version 1
 * within 512 characters, then a bare http or https address with a port, then an address on a home
 * network, then the token. The address tests pass the token "bad" to show that an address fault is
 * reported first.
 */
package personal.dayline

import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

class PairingRulesTest {
    /**
     * 20 characters drawn from letters, digits, "_" and "-".
     */
    private val token = "Ab0_-".repeat(4)
    private fun code(url: String = "http://192.168.1.10:8765", token: String = this.token, type: String = "dayline", version: Int = 1) =
        JSONObject().put("type", type).put("version", version).put("url", url).put("token", token).toString()
    private fun refusal(raw: String) = assertThrows(IllegalArgumentException::class.java) { readPairingCode(raw) }.message
    private val notACode = "Это не QR-код подключения Дневника"
    private val badAddress = "В QR-коде неверный адрес ПК"
    private val notHome = "QR-код должен указывать на ПК в домашней сети"
    private val badToken = "В QR-коде неверный код подключения"

    @Test
    fun validCodeGivesAddressAndToken() {
        assertEquals("http://192.168.1.10:8765" to token, readPairingCode(code()))
        // Besides private ranges, link-local 169.254 and 100.64 to 100.127 are accepted; the upper
        // edges of 172.16/12 and of the port range are included.
        listOf("https://10.0.0.1:1", "http://172.16.0.5:65535", "http://172.31.255.255:80", "http://169.254.1.1:80", "http://100.64.0.1:80", "http://100.127.0.1:80")
            .forEach { assertEquals(it, readPairingCode(code(url = it)).first) }
        assertEquals("x".repeat(128), readPairingCode(code(token = "x".repeat(128))).second)
    }

    @Test
    fun somethingElseThanADaylineCodeIsRefusedFirst() {
        val bare = JSONObject(code()).put("pad", "").toString()
        // Pads the whole JSON text to the given length, so 512 characters is the limit.
        fun padded(length: Int) = JSONObject(bare).put("pad", "p".repeat(length - bare.length)).toString()
        assertEquals(token, readPairingCode(padded(512)).second)
        assertEquals(notACode, refusal(padded(513)))
        assertEquals(notACode, refusal("dayline 192.168.1.10"))
        assertEquals(notACode, refusal(code(type = "other")))
        assertEquals(notACode, refusal(code(version = 2)))
        // A code without a version is refused.
        assertEquals(notACode, refusal("""{"type":"dayline","url":"http://10.0.0.1:80","token":"$token"}"""))
    }

    @Test
    fun addressMustBeABarePlainHttpHostWithPort() {
        // Paths, even "/", queries, fragments, credentials, a missing port and port 0 are refused.
        listOf(
            "ftp://10.0.0.1:21", "http://user:pw@10.0.0.1:80", "http://10.0.0.1:80/", "http://10.0.0.1:80/api",
            "http://10.0.0.1:80?next=1", "http://10.0.0.1:80#top", "http://10.0.0.1", "http://10.0.0.1:0", "not a url", "",
        ).forEach { assertEquals(it, badAddress, refusal(code(url = it, token = "bad"))) }
    }

    @Test
    fun addressMustBeOnTheHomeNetwork() {
        // Just past each allowed range, and any host name, is refused.
        listOf(
            "http://8.8.8.8:80", "http://172.32.0.1:80", "http://192.169.0.1:80", "http://100.128.0.1:80",
            "http://169.255.0.1:80", "http://11.0.0.1:80", "http://nas.local:80",
        ).forEach { assertEquals(it, notHome, refusal(code(url = it, token = "bad"))) }
    }

    @Test
    fun aNameWithNumericLabelsIsNotAHomeAddress() {
        // A DNS name such as 10.0.0.1.example.com resolves wherever its owner wants.
        assertEquals(notHome, refusal(code(url = "http://10.0.0.1.example.com:8765")))
    }

    @Test
    fun tokenMustBe20To128SafeCharacters() {
        // 19 and 129 characters, a "!" or a space, and an empty token are refused.
        listOf("x".repeat(19), "x".repeat(129), "${"x".repeat(20)}!", "${"x".repeat(20)} ", "")
            .forEach { assertEquals(it, badToken, refusal(code(token = it))) }
    }
}
