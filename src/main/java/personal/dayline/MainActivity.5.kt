package personal.dayline

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanIntentResult
import java.net.URI
import org.json.JSONObject

// This part of MainActivity.kt holds colour constants, the state accessors, the pairing-QR
// parsing and connection callbacks used by Settings, and the GoalOption card.
// Functions declared elsewhere in the file that this part uses:
//   fun writeUrl(state: MutableState<String>, s: String)
//   fun writeToken(state: MutableState<String>, s: String)
//   fun writeTarget(state: MutableState<String>, s: String)
//   fun writeError(state: MutableState<String>, s: String)

internal val CardColor = Color(0xFF1C2B27)
private val TextColor = Color(0xFFE6F0DF)
internal val Subtle = Color(0xFF9BB2A6)
internal val Lime = Color(0xFFC9EF80)

private fun readUrl(state: MutableState<String>) = state.value

private fun readToken(state: MutableState<String>) = state.value

private fun readHost(state: MutableState<String>) = state.value

private fun readTarget(state: MutableState<String>) = state.value

private fun readFlag(state: MutableState<Boolean>) = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readToggle(state: MutableState<Boolean>) = state.value

private fun writeToggle(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readBusy(state: MutableState<Boolean>) = state.value

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readError(state: MutableState<String>) = state.value

private fun readNumber(state: MutableIntState) = state.intValue

private fun readInput(state: MutableState<String>) = state.value

private fun onScanResult(diary: DiaryState, errorState: MutableState<String>, urlState: MutableState<String>, tokenState: MutableState<String>, connecting: MutableState<Boolean>, done: () -> Unit, hostState: MutableState<String>, targetState: MutableState<String>, result: ScanIntentResult) {
  // Null contents, as on a cancelled scan, leave every state unchanged.
  result.contents?.let { raw ->
    runCatching { readPairingCode(raw) }.onSuccess { pair ->
      writeUrl(urlState, pair.first); writeToken(tokenState, pair.second); writeBusy(connecting, true); writeError(errorState, "")
      diary.verifyConnection(readUrl(urlState), readToken(tokenState)) { onVerifyResult(connecting, diary, done, urlState, tokenState, hostState, targetState, errorState, it) }
    }.onFailure { writeError(errorState, it.message ?: "Не удалось прочитать QR-код") }
  }
}

private fun onVerifyResult(connecting: MutableState<Boolean>, diary: DiaryState, done: () -> Unit, urlState: MutableState<String>, tokenState: MutableState<String>, hostState: MutableState<String>, targetState: MutableState<String>, errorState: MutableState<String>, result: Result<Unit>) {
  // Busy is cleared on both success and failure.
  writeBusy(connecting, false)
  // Settings are saved only after a successful check, together with the current host and target.
  if (result.isSuccess) { diary.settings(readUrl(urlState), readToken(tokenState), readHost(hostState), readTarget(targetState)); diary.setStatus("ПК подключён"); done() }
  result.onFailure { writeError(errorState, it.message ?: "ПК недоступен. Проверь домашнюю сеть.") }
}

private fun onTargetPicked(diary: DiaryState, done: () -> Unit, targetState: MutableState<String>, urlState: MutableState<String>, tokenState: MutableState<String>, hostState: MutableState<String>, flagState: MutableState<Boolean>, target: String) {
  // The target state is written first because the settings call reads it back.
  writeTarget(targetState, target); diary.settings(readUrl(urlState), readToken(tokenState), readHost(hostState), readTarget(targetState)); writeFlag(flagState, false); done()
}

private fun readPairingCode(raw: String): Pair<String, String> {
  // Caps the input before JSON parsing. Longer text gets the same message as malformed JSON.
  require(raw.length <= 512) { "Это не QR-код подключения Дневника" }
  val data = runCatching { JSONObject(raw) }.getOrElse { throw IllegalArgumentException("Это не QR-код подключения Дневника") }
  // optString gives "" and optInt gives 0 for missing keys, so absent fields fail this check.
  require(data.optString("type") == "dayline" && data.optInt("version") == 1) { "Это не QR-код подключения Дневника" }
  val url = data.optString("url"); val token = data.optString("token"); val uri = runCatching { URI(url) }.getOrNull()
  // A URI without a host yields "", which splits into no numbers and fails the four-octet check
  // below.
  val host = uri?.host ?: ""; val octets = host.split('.').mapNotNull(String::toIntOrNull)
  // Only private, link-local and carrier-grade NAT IPv4 addresses count as the home network
  val privateHost = octets.size == 4 && octets.all { it in 0..255 } && (octets[0] == 10 || octets[0] == 172 && octets[1] in 16..31 || octets[0] == 192 && octets[1] == 168 || octets[0] == 169 && octets[1] == 254 || octets[0] == 100 && octets[1] in 64..127)
  val safeUrl = uri != null && uri.scheme in listOf("http", "https") && uri.userInfo == null && (uri.path ?: "").isEmpty() && uri.rawQuery == null && uri.rawFragment == null && uri.port in 1..65535
  // The checks run in order, so an address format error is reported before network or token
  // errors. The token must be 20 to 128 letters, digits, "_" or "-".
  require(safeUrl) { "В QR-коде неверный адрес ПК" }; require(privateHost) { "QR-код должен указывать на ПК в домашней сети" }; require(token.matches(Regex("[A-Za-z0-9_-]{20,128}"))) { "В QR-коде неверный код подключения" }
  return url to token
}

@Composable
internal fun GoalOption(label: String, detail: String, selected: Boolean, choose: () -> Unit, modifier: Modifier) {
  OutlinedCard(choose, modifier, colors = CardDefaults.outlinedCardColors(containerColor = if (selected) Lime.copy(alpha = .15f) else CardColor), border = BorderStroke(1.dp, if (selected) Lime else Subtle.copy(alpha = .28f))) {
    Column(Modifier.fillMaxWidth().padding(11.dp), horizontalAlignment = Alignment.CenterHorizontally) {
      Text(label, color = if (selected) Lime else TextColor, fontWeight = FontWeight.Medium); Text(detail, color = Subtle, fontSize = 12.sp)
    }
  }
}
