/*
 * Records app events and crashes in the private "diary" preferences for a diagnostic report.
 * install wraps the default uncaught-exception handler, so a crash writes a full trace under one
 * key and a short line into the rolling event log, then still reaches the previous handler. append
 * maintains that log, capped at LIMIT lines. report joins device details, the log and the last
 * crash trace into one text.
 */
package personal.dayline

import android.content.Context
import android.os.Build
import android.os.Looper
import java.time.LocalDateTime
import java.time.LocalTime
import kotlin.sequences.generateSequence

object CaptureDiagnostics {
    private const val KEY = "capture_trace"
    private const val CRASH = "last_crash_trace"
    private const val LIMIT = 100
    private var installed = false

    fun install(context: Context) {
        // Repeat calls do nothing once a handler is installed. If no default handler exists,
        // nothing is installed and a later call tries again.
        if (installed) return
        val app = context.applicationContext
        // Chains onto the existing handler so the crash is still delivered after recording.
        val previous = Thread.getDefaultUncaughtExceptionHandler() ?: return
        installed = true
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                val location = if (thread == Looper.getMainLooper().thread) "UI" else "фон"
                // Follows up to four links of the cause chain, each with at most 24 stack frames.
                val causes = generateSequence(error) { it.cause }.take(4).joinToString("\nПричина: ") { cause ->
                    cause.javaClass.name + cause.stackTrace.take(24).joinToString("") { "\n  $it" }
                }
                app.getSharedPreferences("diary", Context.MODE_PRIVATE).edit()
                    .putString(
                        CRASH,
                        "${LocalDateTime.now().withNano(0)} · Сбой $location\n$causes"
                    )
                    .commit()
                append(app, "Сбой $location: ${error.javaClass.name}", durable = true)
            } finally {
                previous.uncaughtException(thread, error)
            }
        }
    }

    @Synchronized
    fun append(context: Context, event: String, durable: Boolean = false) {
        val preferences = context.getSharedPreferences("diary", Context.MODE_PRIVATE)
        val lines = preferences.getString(KEY, "").orEmpty()
            .lineSequence()
            .filter(String::isNotBlank)
            .toList()
        val entry = "${LocalTime.now().withNano(0)} · $event"
        // Keeping the last 99 lines plus the new entry caps the log at 100.
        val editor = preferences.edit().putString(KEY, (lines.takeLast(LIMIT - 1) + entry).joinToString("\n"))
        if (durable) editor.commit() else editor.apply()
    }

    fun report(context: Context): String {
        val preferences = context.getSharedPreferences("diary", Context.MODE_PRIVATE)
        val saved = preferences.getString(KEY, "")
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        val crash = preferences.getString(CRASH, null)?.let { "\n\nПоследний сбой\n$it" }.orEmpty()
        return "Дневник $version · Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) · " +
            "${Build.MANUFACTURER} ${Build.MODEL}\n$saved$crash"
    }
}
