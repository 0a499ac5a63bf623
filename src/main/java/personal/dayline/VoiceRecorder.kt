/*
 * Records 16 kHz mono 16-bit PCM into memory on a worker thread and saves it as a WAV file. start
 * sets up the microphone on the caller's thread and throws if that fails. The worker reads until
 * stop clears the shared volatile flag, the size cap is reached or a read fails. It then hands the
 * file, or null, to the callback on the worker thread.
 */
package personal.dayline

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max

class VoiceRecorder {
    @Volatile
    private var recording = false

    private var worker: Thread? = null

    fun start(file: File, complete: (File?) -> Unit) {
        // Only one recording at a time: calling start while the worker is still alive throws
        // IllegalStateException.
        check(worker?.isAlive != true)
        val size = AudioRecord.getMinBufferSize(
            16_000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // A zero or negative size means this format is not supported, so start throws.
        check(size > 0) { "\u041c\u0438\u043a\u0440\u043e\u0444\u043e\u043d \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d" }
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            16_000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            max(4_096, size)
        )
        // A recorder that fails to start is released before the exception reaches the caller.
        try {
            check(record.state == AudioRecord.STATE_INITIALIZED) { "\u041c\u0438\u043a\u0440\u043e\u0444\u043e\u043d \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d" }
            record.startRecording()
            check(record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u043c\u0438\u043a\u0440\u043e\u0444\u043e\u043d"
            }
        } catch (e: Exception) {
            record.release()
            throw e
        }
        // The flag is set before the worker starts, or its loop would exit at once.
        recording = true
        worker = Thread {
            // Stays null unless the WAV file was written completely
            var saved: File? = null
            try {
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4_096)
                // The cap is 2,880,000 bytes, which is 90 seconds at 32,000 bytes per second. One
                // last read can go over it.
                while (recording && output.size() < 16_000 * 180) {
                    val read = record.read(buffer, 0, buffer.size)
                    if (read <= 0) break
                    output.write(buffer, 0, read)
                }
                // Under 1,600 bytes, which is 50 ms of audio, nothing is written and the callback
                // gets null.
                if (output.size() < 1_600) {
                    return@Thread
                }
                // A 44-byte PCM WAV header. The RIFF size is 36 plus the data length, with a byte
                // rate of 32,000 and a block align of 2.
                val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                header.put("RIFF".toByteArray()).putInt(36 + output.size())
                header.put("WAVEfmt ".toByteArray()).putInt(16).putShort(1)
                    .putShort(1).putInt(16_000)
                    .putInt(16_000 * 2)
                    .putShort(2)
                    .putShort(16)
                header.put("data".toByteArray()).putInt(output.size())
                file.outputStream().use {
                    it.write(header.array())
                    output.writeTo(it)
                }
                saved = file
            } finally {
                // This runs on every exit, so the recorder is always released and the callback
                // always fires.
                recording = false
                runCatching { record.stop() }
                record.release()
                complete(saved)
            }
        }.also { it.start() }
    }

    /**
     * Only asks the worker to stop. The worker ends after its current read returns.
     */
    fun stop() {
        recording = false
    }
}
