package personal.dayline

import androidx.compose.runtime.MutableState
import java.time.LocalDateTime
import java.time.YearMonth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Refreshes the clock tick and this month's step counts once a minute, falling back to the diary's step history. */
internal class WeekCenterStepsLoop(private val center: WeekCenter, private val tick: MutableState<LocalDateTime>, private val reading: StepsReading, private val diary: DiaryState) {
    suspend operator fun invoke(scope: CoroutineScope) {
        delay(1_400)
        while (true) {
            tick.value = LocalDateTime.now()
            // Any failure falls back to the diary history, except cancellation, which is rethrown
            // so the loop can stop.
            val steps = runCatching { reading.repository.calendar(YearMonth.now()) }.getOrElse { error ->
                if (error is CancellationException) throw error
                diary.stepHistory()
            }
            center.steps = steps
            // The loop never exits by itself; it ends only when cancelled during a delay.
            delay(60_000)
        }
    }
}
