package personal.dayline

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.LocalDate

class MainActivity : ComponentActivity() {
    private var captureWindow: CaptureWindow? = null
    private lateinit var diary: DiaryState
    private lateinit var updates: DiaryUpdates
    private val recorder = VoiceRecorder()

    /**
     * These launchers are registered as fields because androidx only allows registration before
     * the activity reaches STARTED; registering later throws.
     */
    private val installPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        updates.onInstallPermissionResult()
    }
    private val photoResult = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        captureWindow?.photoTaken(success)
    }
    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        captureWindow?.cameraAccess(granted)
    }
    private val microphonePermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        captureWindow?.microphoneAccess(granted)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CaptureDiagnostics.install(this)
        CaptureDiagnostics.append(
            this,
            if (savedInstanceState == null) "Экран создан" else "Экран восстановлен"
        )
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = 0xFF101A18.toInt()
        window.navigationBarColor = 0xFF101A18.toInt()
        diary = DiaryState(this)
        observeDiarySync(this, diary)
        updates = DiaryUpdates(this, diary) { installPermission.launch(it) }
        setContent {
            DaylineTheme {
                DiaryPager(diary, updates)
            }
        }
        // A capture window open at save time is reopened here, using the keys written in
        // onSaveInstanceState; both kind and date are needed.
        val capturedKind = savedInstanceState?.getString("capture_kind")
        val capturedDate = savedInstanceState?.getString("capture_date")
        if (savedInstanceState != null && capturedKind != null && capturedDate != null) {
            showCapture(capturedKind, LocalDate.parse(capturedDate), savedInstanceState.getBundle("capture_window"))
        }
    }

    fun openCapture(kind: String, date: LocalDate) {
        // Posting defers the show to a later main-thread pass instead of opening the dialog in the
        // caller's frame.
        window.decorView.post { showCapture(kind, date, null) }
    }

    fun hasCaptureOpen(): Boolean = captureWindow != null

    private fun showCapture(kind: String, date: LocalDate, savedWindow: Bundle?) {
        // At most one capture window exists, and none is shown once the activity is going away.
        if (captureWindow != null || isFinishing || isDestroyed) return
        val dialog = CaptureWindow(diary, recorder, kind, date, savedWindow)
        captureWindow = dialog
        dialog.setOnDismissListener {
            // The identity check keeps a late dismiss of an older dialog from clearing a newer
            // one.
            if (captureWindow === dialog) captureWindow = null
            CaptureDiagnostics.append(this, "Окно $kind закрыто")
        }
        dialog.showPanel()
        CaptureDiagnostics.append(this, "Открыто окно $kind")
    }

    internal fun requestCaptureCamera() {
        // If access was already granted, the window is told directly and no system prompt appears.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            captureWindow?.cameraAccess(true)
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    internal fun requestCaptureMicrophone() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            captureWindow?.microphoneAccess(true)
        } else {
            microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    internal fun launchCapturePhoto(uri: Uri) {
        photoResult.launch(uri)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only written while a window is open, so a restored activity without these keys shows
        // none.
        captureWindow?.let { dialog ->
            outState.putString("capture_kind", dialog.kind)
            outState.putString("capture_date", dialog.date.toString())
            outState.putBundle("capture_window", dialog.saveDraft())
        }
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        if (::updates.isInitialized) updates.check()
        if (::diary.isInitialized) {
            diary.refresh()
            // Sync shortly after resuming when an endpoint is configured
            lifecycleScope.launch {
                delay(700)
                if (diary.endpoint.isNotBlank()) scheduleDiarySync(this@MainActivity, true)
            }
        }
    }

    override fun onStop() {
        CaptureDiagnostics.append(this, "Экран остановлен")
        // Recording stops whenever the screen leaves the foreground.
        recorder.stop()
        super.onStop()
    }

    override fun onDestroy() {
        // Dismissing here avoids leaking the dialog's window past the activity.
        captureWindow?.dismiss()
        super.onDestroy()
    }
}
