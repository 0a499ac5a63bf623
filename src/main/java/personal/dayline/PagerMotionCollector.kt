/*
 * Forwards each pair emitted by a collected flow to PagerMetrics.motion, unpacking first and
 * second as its two arguments.
 */
package personal.dayline

import kotlinx.coroutines.flow.FlowCollector

internal class PagerMotionCollector(private val metrics: PagerMetrics) : FlowCollector<Pair<Boolean, Int>> {
    override suspend fun emit(value: Pair<Boolean, Int>) {
        metrics.motion(value.first, value.second)
    }
}
