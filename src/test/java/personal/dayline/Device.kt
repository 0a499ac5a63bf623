package personal.dayline

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle.State
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The device's and the system's part: answers what the app opened (permission prompt, camera, QR
 * scanner, document picker, install-apps settings) as a user would, and feeds the microphone. [moveTo]
 * (ActivityScenario.moveToState) pauses the activity under a prompt, stops it under another app;
 * after a recreation [activity] is the new instance, which gets the results.
 */
class Device(var activity: ComponentActivity, private val moveTo: (State) -> Unit = {}) {
    private val shadow get() = shadowOf(activity)
    private var state = State.RESUMED

    // Robolectric's default microphone hands out endless zeros at once; this one is silent.
    init { ShadowAudioRecord.setSource(Microphone(ByteArray(0))) }

    /** The open runtime-permission prompt (Activity.requestPermissions starts it for a result). */
    val permissionPrompt get() = shadow.lastRequestedPermission.takeIf { top()?.action == PROMPT }

    /** Another app's screen opened for a result and still open. */
    val otherScreen get() = top()?.takeIf { it.action != PROMPT }

    /** Puts the activity where the screen on top leaves it; call after each user action. */
    fun follow() {
        val want = if (permissionPrompt != null) State.STARTED else if (otherScreen != null) State.CREATED else State.RESUMED
        if (want != state) moveTo(want).also { state = want }
    }

    /** Answers the permission prompt, else the install-apps settings screen. */
    fun answerPermission(granted: Boolean) {
        val names = permissionPrompt?.requestedPermissions ?: return returnFromInstallSettings(granted)
        // Kept in the shadow application, so the app's later checkSelfPermission agrees.
        shadowOf(activity.application).run { if (granted) grantPermissions(*names) else denyPermissions(*names) }
        answerPrompt(names, IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
    }

    /** That screen answers RESULT_CANCELED whatever the user set. */
    fun returnFromInstallSettings(allowed: Boolean) {
        val screen = take("the install-apps settings") { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(allowed)
        finish(screen, RESULT_CANCELED, null)
    }

    /** Writes [image] to EXTRA_OUTPUT (FileProvider's descriptor needs java.io opened, as tools/start does). */
    fun takePhoto(image: File) {
        val camera = take("the camera") { it.action == MediaStore.ACTION_IMAGE_CAPTURE }
        @Suppress("DEPRECATION")
        activity.contentResolver.openOutputStream(camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(image.readBytes()) }
        finish(camera, RESULT_OK, Intent())
    }

    fun scanQr(text: String) = finish(take("the QR scanner") { it.action == "com.google.zxing.client.android.SCAN" },
        RESULT_OK, Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"))

    /** The picker (CreateDocument, OpenDocument) returns a content:// document backed by [file]. */
    fun pickDocument(file: File) {
        val picker = take("a document picker") { it.action == Intent.ACTION_CREATE_DOCUMENT || it.action == Intent.ACTION_OPEN_DOCUMENT }
        require(picker.action == Intent.ACTION_CREATE_DOCUMENT || file.isFile) { "no such file: $file" }
        val uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/${file.name}")
        shadowOf(activity.contentResolver).apply {
            registerInputStreamSupplier(uri) { file.inputStream() }
            registerOutputStreamSupplier(uri) { file.absoluteFile.parentFile.mkdirs(); file.outputStream() }
        }
        finish(picker, RESULT_OK, Intent().setData(uri))
    }

    /** Closes a prompt or another app's screen unanswered; false if none is open. */
    fun back(): Boolean = when {
        permissionPrompt != null -> answerPrompt(emptyArray(), IntArray(0)).let { true }
        otherScreen != null -> finish(take("it") { true }, RESULT_CANCELED, null).let { true }
        else -> false
    }

    /** The next recording hears [seconds] of [wav] (16 kHz mono 16-bit) or a tone, in real time, then ends. */
    fun feedMicrophone(seconds: Double, wav: File? = null) {
        val size = (seconds * RATE).toInt() and 1.inv()
        val pcm = if (wav != null) pcmOf(wav).let { it.copyOf(minOf(it.size, size)) } else ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
            .apply { for (i in 0 until size / 2) putShort((sin(i * 440 * 2 * Math.PI / 16_000) * 9_000).toInt().toShort()) }.array()
        ShadowAudioRecord.setSource(Microphone(pcm))
    }

    private fun top() = shadow.peekNextStartedActivityForResult()?.intent

    private fun take(what: String, matches: (Intent) -> Boolean): Intent {
        require(top()?.let(matches) == true) { "the app is not showing $what (open: ${top() ?: "nothing"})" }
        return shadow.nextStartedActivityForResult.intent
    }

    private fun finish(screen: Intent, resultCode: Int, data: Intent?) {
        // As on Android, the result comes after onStart and before onResume.
        if (state == State.CREATED) moveTo(State.STARTED).also { state = State.STARTED }
        shadow.receiveResult(screen, resultCode, data)
        follow()
    }

    // Through Activity.dispatchActivityResult, which also ends the current request (else Android
    // refuses the activity's next one at once).
    private fun answerPrompt(names: Array<String>, results: IntArray) = finish(take("a permission prompt") { it.action == PROMPT },
        if (results.isEmpty()) RESULT_CANCELED else RESULT_OK,
        Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))

    /** Hands out sound no faster than it is spoken; 0 at the end, which ends the app's recording. */
    private class Microphone(private val pcm: ByteArray) : ShadowAudioRecord.AudioRecordSource {
        private var at = 0
        private var started = 0L

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            if (at >= pcm.size) return 0
            if (started == 0L) started = System.nanoTime()
            val count = minOf(sizeInBytes, pcm.size - at) and 1.inv()
            Thread.sleep(maxOf(0, started + (at + count) * 1_000_000_000L / RATE - System.nanoTime()) / 1_000_000)
            System.arraycopy(pcm, at, audioData, offsetInBytes, count)
            at += count
            return count
        }
    }

    private companion object {
        const val RATE = 32_000 // bytes a second at 16 kHz, 16-bit, mono
        const val PROMPT = "android.content.pm.action.REQUEST_PERMISSIONS"

        /** The samples after the "data" chunk header, wherever other chunks put it. */
        fun pcmOf(wav: File): ByteArray {
            val b = ByteBuffer.wrap(wav.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            require(b.getInt(24) == 16_000 && b.getShort(22).toInt() == 1) { "$wav: not 16 kHz mono (sox in.wav -r 16000 -c 1 -b 16 out.wav)" }
            val data = (12 until b.limit() - 8).first { b.getInt(it) == 0x61746164 }
            return b.array().copyOfRange(data + 8, minOf(b.limit(), data + 8 + b.getInt(data + 4)))
        }
    }
}
