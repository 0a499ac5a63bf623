/*
 * Saves the first tracking day once, then refreshes the clock every minute until the coroutine is
 * cancelled. While followedToday holds, it also moves monthKey to the current month.
 */
package personal.dayline

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import kotlinx.coroutines.delay

internal suspend fun trackToday(
    prefs: SharedPreferences,
    trackedFrom: MutableState<LocalDate?>,
    now: MutableState<LocalDateTime>,
    followedToday: MutableState<Boolean>,
    monthKey: MutableState<String>,
) {
    // Only when no start is known, it saves today under activity_started and mirrors it into
    // trackedFrom.
    if (trackedFrom.value == null) {
        val today = LocalDate.now()
        prefs.edit().putString("activity_started", today.toString()).apply()
        trackedFrom.value = today
    }
    // At 10:15:45.250 the delay is 15000 - 250 = 14750 ms.
    while (true) {
        now.value = LocalDateTime.now()
        if (followedToday.value) {
            monthKey.value = YearMonth.from(now.value).toString()
        }
        // Sleep until the start of the next minute.
        delay((60 - now.value.second) * 1_000L - now.value.nano / 1_000_000)
    }
}
