/*
 * Records frame timing while the pager swipes and logs one summary per finished swipe. install
 * registers the listener with a main-looper handler so callbacks run on the main thread.
 * motion(true, page) resets the counters and starts counting, and motion(false, page) logs the
 * totals. dispose unregisters the listener.
 */
package personal.dayline

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.FrameMetrics
import android.view.Window

class PagerMetrics(private val activity: MainActivity) : Window.OnFrameMetricsAvailableListener {
    private val openedAt = SystemClock.elapsedRealtime()
    private val pageNames = listOf("активность", "еда", "мысли")
    private var running = false
    private var frames = 0
    private var delayed = 0
    private var max = 0L
    private var dropped = 0
    private var from = 1
    private var firstFrameAt = 0L
    private var passes = 0

    fun install() = activity.window.addOnFrameMetricsAvailableListener(this, Handler(Looper.getMainLooper()))
    fun dispose() = activity.window.removeOnFrameMetricsAvailableListener(this)

    fun motion(active: Boolean, page: Int) {
        // Repeated calls with the same state are ignored, so the counters reset only once per
        // swipe.
        if (active == running) return
        running = active
        if (active) {
            frames = 0; delayed = 0; max = 0L; dropped = 0; from = page
            firstFrameAt = SystemClock.elapsedRealtime() - openedAt
            return
        }
        // Swipes with no measured frames are neither logged nor counted in passes.
        if (frames == 0) return
        passes += 1
        // page and from index pageNames, so both must be 0 to 2.
        CaptureDiagnostics.append(activity, "Свайп $passes ${pageNames[from]} → ${pageNames[page]} через $firstFrameAt мс · кадров $frames · дольше 32 мс: $delayed · пропущено замеров: $dropped · максимум ${max / 1_000_000} мс")
    }

    override fun onFrameMetricsAvailable(window: Window, frameMetrics: FrameMetrics, dropCountSinceLastInvocation: Int) {
        if (!running) return
        val total = frameMetrics.getMetric(FrameMetrics.TOTAL_DURATION)
        if (total < 0) return
        frames++
        dropped += dropCountSinceLastInvocation
        // Durations are in nanoseconds: 40_000_000 counts as delayed and is logged as a maximum of
        // 40 ms.
        if (total >= 32_000_000L) delayed++
        max = Math.max(max, total)
    }
}
