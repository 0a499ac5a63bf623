package personal.dayline

import android.content.ClipData
import android.content.ClipboardManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract

/**
 * Edits are held in local drafts and written to state only by Save, Test or the calorie-goal
 * dialog; dismissing discards them.
 */
@Composable
private fun Settings(
    state: DiaryState,
    updates: DiaryUpdates,
    onSaved: () -> Unit,
    onReset: () -> Unit,
    onClose: () -> Unit
) {
    // Drafts are seeded from state once and are lost on rotation, unlike the saveable flags below.
    var url by remember { mutableStateOf(state.endpoint) }
    var token by remember { mutableStateOf(state.token) }
    var factor by remember { mutableStateOf(state.factor) }

    var kcalGoal by remember { mutableStateOf(state.kcalGoal) }
    var showCalorieGoal by rememberSaveable { mutableStateOf(false) }
    // Survives rotation; handed to the settings body.
    var showBlobLLM by rememberSaveable { mutableStateOf(false) }

    // While true, Save and Test are disabled, so a save cannot race the values a pairing writes.
    var pairing   by remember { mutableStateOf(false) }
    var pairError by remember { mutableStateOf("") }
    // Counter kept across rotation; handed to the settings body.
    var probeSeq by rememberSaveable { mutableIntStateOf(0) }
    // Diagnostic text offered for copying in its own dialog; cleared when that dialog closes.
    var pairDiag by remember { mutableStateOf<String?>(null) }
    val backup = rememberDiaryBackup(state)
    // Hand each scanned QR payload to the pairing flow; on success the fields take the paired
    // values and the dialog closes, on failure the error is shown.
    val qrLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val payload = result.contents ?: return@rememberLauncherForActivityResult
        // Only reached with a payload; a cancelled scan has null contents and changes nothing. The
        // previous error is cleared before the new attempt.
        pairError = ""
        pairing = true
        // On success the drafts are re-read from state, because they still hold the values from
        // before pairing.
        state.foldScannedPairing(payload,
            onSuccess = {
                url = state.endpoint
                token = state.token
                factor = state.factor
                kcalGoal = state.kcalGoal
                pairing = false
                onClose()
            },
            onError = { message ->
                pairError = message
                pairing = false
            })
    }

    // Dismissing by tapping outside or pressing back only closes the dialog, with no save.
    AlertDialog(
        onDismissRequest = onClose,
        // Saves and closes; disabled while a QR pairing is in flight.
        confirmButton = {
            TextButton(onClick = {
                state.settings(url, token, factor, kcalGoal)
                onClose()
            }, enabled = !pairing) { Text("Save") }
        },
        // Saves, checks the connection and closes.
        dismissButton = {
            TextButton(onClick = {
                state.settings(url, token, factor, kcalGoal)
                state.verifyConnection()
                onClose()
            }, enabled = !pairing) { Text("Test") }
        },
        title = { Text("Settings") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                mainActivitySettings1(state, token, url)
                mainActivitySettings2(pairing, updates, backup, onSaved, onReset, qrLauncher, probeSeq, pairError, pairDiag, state, factor, kcalGoal, showCalorieGoal, showBlobLLM)
                Spacer(Modifier.height(6.dp))
            }
        }
    )

    // Show the diagnostic with a button that copies it to the clipboard.
    pairDiag?.let { diag ->
        // The body scrolls so the buttons stay on-screen.
        AlertDialog(
            onDismissRequest = { pairDiag = null },
            title = { Text("Connection check failed") },
            text = {
                Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
                    Text(diag)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val cm = state.activity.getSystemService(ClipboardManager::class.java)
                    cm.setPrimaryClip(ClipData.newPlainText("Dayline", diag))
                    pairDiag = null
                }) { Text("Copy") }
            },
            dismissButton = { TextButton(onClick = { pairDiag = null }) { Text("Close") } }
        )
    }

    // Calorie-goal dialog, layered over Settings.
    if (showCalorieGoal) {
        // The new goal is saved together with the current url, token and factor drafts, so unsaved
        // edits to those fields are saved too.
        CalorieGoalDialog(
            state = state,
            onSave = { v ->
                kcalGoal = v
                state.settings(url, token, factor, kcalGoal)
                showCalorieGoal = false
                onClose()
            },
            onDismiss = { showCalorieGoal = false })
    }

}
