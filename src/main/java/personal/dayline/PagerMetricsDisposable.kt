/*
 * Ends the pager metrics' lifetime when the Compose effect leaves composition.
 */
package personal.dayline

import androidx.compose.runtime.DisposableEffectResult

class PagerMetricsDisposable(private val metrics: PagerMetrics) : DisposableEffectResult {
    override fun dispose() {
        metrics.dispose()
    }
}
