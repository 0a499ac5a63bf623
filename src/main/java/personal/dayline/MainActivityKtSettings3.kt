package personal.dayline

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

/**
 * Settings screen. Section 0 shows the protein and calorie goals, section 1 the service actions;
 * any other index shows only the tab row.
 */
internal class SettingsLambda3(
    private val updates: DiaryUpdates,
    private val showPreview: () -> Unit,
    private val showWeek: (() -> Unit)?,
    private val state: DiaryState,
    private val backup: Pair<() -> Unit, () -> Unit>,
    private val scanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val section: MutableIntState,
    private val diagnostic: MutableState<String?>,
    private val pairing: MutableState<Boolean>,
    private val pairingError: MutableState<String?>,
    private val url: MutableState<String?>,
    private val token: MutableState<String?>,
    private val factor: MutableState<String>,
    private val calories: MutableState<String>,
    private val manualCalories: MutableState<Boolean>,
    private val calculator: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            TabRow(selectedTabIndex = section.intValue) {
                SettingsTabs(section)
            }
            if (section.intValue == 1) {
                // Disabled while a check is running, so a second check cannot start on top of it.
                TextButton(onClick = { updates.check(true) }, enabled = !updates.busy) {
                    Text(if (updates.busy) "Проверяю…" else "Проверить обновления")
                }
                UpdateCard(updates)
                // Shown only when a week callback is supplied.
                if (showWeek != null) {
                    TextButton(onClick = showWeek) {
                        Text("Неделя")
                    }
                }
                // Diagnostics are built at tap time, so the text reflects the state at that
                // moment.
                TextButton(onClick = { diagnostic.value = state.diagnostics() }) {
                    Text("Диагностика")
                }
                // Per the labels, first saves a copy and second restores from it.
                TextButton(onClick = backup.first) {
                    Text("Сохранить копию")
                }
                TextButton(onClick = backup.second) {
                    Text("Восстановить из копии")
                }
            }
            if (section.intValue == 0) {
                Text("Цель по белку", fontWeight = FontWeight.Medium)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    GoalOption(
                        "Обычный",
                        "0,8 г/кг",
                        factor.value == "0.8" || factor.value == "0.83",
                        { factor.value = "0.8" },
                        Modifier.weight(1f)
                    )
                    GoalOption(
                        "Активный",
                        "1,2 г/кг",
                        factor.value == "1.2",
                        { factor.value = "1.2" },
                        Modifier.weight(1f)
                    )
                }
                // Kept only on this screen and saved across recreation. Toggling it never changes
                // factor, so "Ввести" can show as selected next to a highlighted preset.
                var customFactor by rememberSaveable { mutableStateOf(false) }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    GoalOption(
                        "Спорт",
                        "1,6 г/кг",
                        factor.value == "1.6",
                        { factor.value = "1.6" },
                        Modifier.weight(1f)
                    )
                    GoalOption(
                        "Ввести",
                        "г/кг",
                        customFactor,
                        { customFactor = !customFactor },
                        Modifier.weight(1f)
                    )
                }
                if (customFactor) {
                    // Text is stored as typed. The decimal keyboard is only an input hint, so
                    // factor can hold any string, including an empty one.
                    OutlinedTextField(
                        value = factor.value,
                        onValueChange = { factor.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Белок, г/кг") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true
                    )
                }
                Text("Цель по калориям", fontWeight = FontWeight.Medium)
                // The daily summary appears only once calories holds non-blank text.
                if (calories.value.isNotBlank()) {
                    Text(calories.value + " ккал в день", color = Subtle, fontSize = 13.sp)
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = { manualCalories.value = !manualCalories.value },
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("Вручную")
                    }
                    OutlinedButton(
                        onClick = { calculator.value = true },
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("Калькулятор")
                    }
                }
                if (manualCalories.value) {
                    // Stored as typed, as with the factor field. Whatever is entered here also
                    // feeds the summary line above.
                    OutlinedTextField(
                        value = calories.value,
                        onValueChange = { calories.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("ккал в день") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                }
            }
        }
    }

    // Pairing and clipboard actions below are not wired into the current layout.
    private fun launchScanner() {
        // Clears any earlier error before a new attempt, so only the message from this launch
        // remains.
        pairingError.value = ""
        // Any exception from building options or launching is caught, and the user is pointed to
        // manual address and code entry instead.
        runCatching {
            val options = ScanOptions()
            options.setCaptureActivity(PairingScannerActivity::class.java)
            // Only QR codes are accepted; other barcode formats are ignored by the scanner.
            options.setDesiredBarcodeFormats("QR_CODE")
            options.setPrompt("Наведи камеру на QR-код на экране ПК")
            options.setBeepEnabled(false)
            scanner.launch(options)
        }.onFailure {
            pairingError.value = "Камера недоступна. Можно ввести адрес и код вручную."
        }
    }

    private fun onUrlChange(value: String) {
        url.value = value
    }

    private fun onTokenChange(value: String) {
        token.value = value
    }

    private fun copyDiagnostics() {
        val clipboard = state.activity.getSystemService(ClipboardManager::class.java)
        // Copies a fresh diagnostics snapshot, not the one held in diagnostic.
        clipboard.setPrimaryClip(ClipData.newPlainText("Dayline", state.diagnostics()))
        Toast.makeText(state.activity, "Диагностика скопирована", Toast.LENGTH_SHORT).show()
    }
}
