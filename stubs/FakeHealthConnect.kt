// Stands in for the platform Health Connect service (the "healthconnect" binder), which Robolectric lacks.
package personal.dayline.stubs

import android.content.AttributionSource
import android.content.Context
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.LocalTimeRangeFilter
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.aidl.AggregateDataRequestParcel
import android.health.connect.aidl.AggregateDataResponseParcel
import android.health.connect.aidl.IAggregateRecordsResponseCallback
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.StepsRecord
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.shadows.ShadowServiceManager

/**
 * Stand-in for the platform Health Connect service (SDK 34+): answers HealthConnectManager's
 * aggregateRecords binder call (aggregate, aggregateGroupByPeriod) for steps from [steps].
 */
class FakeHealthConnect : IHealthConnectService.Default() {
    data class Steps(val start: Instant, val end: Instant, val count: Long, val offset: ZoneOffset = ZoneOffset.UTC)

    val steps = CopyOnWriteArrayList<Steps>()

    override fun aggregateRecords(source: AttributionSource, request: AggregateDataRequestParcel, callback: IAggregateRecordsResponseCallback) {
        val id = StepsRecord.STEPS_COUNT_TOTAL.aggregationTypeIdentifier
        require(request.aggregateIds.all { it == id }) { "fake supports steps total only" }
        val filter = request.timeRangeFilter
        // buckets as [from, to) in the filter's own time line, and a record's interval on that time line
        val buckets: List<Pair<Long, Long>>
        val span: (Steps) -> Pair<Long, Long>
        when (filter) {
            is TimeInstantRangeFilter -> {
                buckets = listOf(filter.startTime!!.toEpochMilli() to filter.endTime!!.toEpochMilli())
                span = { it.start.toEpochMilli() to it.end.toEpochMilli() }
            }
            is LocalTimeRangeFilter -> {
                val ms = { t: LocalDateTime -> t.toInstant(ZoneOffset.UTC).toEpochMilli() }
                val (start, end) = filter.startTime!! to filter.endTime!!
                val period = request.period
                buckets = if (period == null) listOf(ms(start) to ms(end))
                else generateSequence(start) { it.plus(period) }.takeWhile { it < end }
                    .map { ms(it) to ms(minOf(it.plus(period), end)) }.toList()
                span = { ms(LocalDateTime.ofInstant(it.start, it.offset)) to ms(LocalDateTime.ofInstant(it.end, it.offset)) }
            }
            else -> error("unsupported filter $filter")
        }
        val responses = buckets.map { (from, to) ->
            val hits = steps.mapNotNull { s ->
                val (a, b) = span(s)
                val overlap = minOf(b, to) - maxOf(a, from)
                when {
                    b == a && a in from until to -> s to s.count
                    overlap > 0 -> s to Math.round(s.count * overlap.toDouble() / (b - a))   // split pro rata (assumed to match Health Connect)
                    else -> null
                }
            }
            val results: Map<Int, AggregateResult<*>> = if (hits.isEmpty()) emptyMap() else mapOf(
                id to AggregateResult(hits.sumOf { it.second }).setZoneOffset(hits.first().first.offset)
                    .setDataOrigins(listOf(source.packageName)))
            AggregateRecordsResponse<Long>(results)
        }
        val parcel = AggregateDataResponseParcel(responses)
        request.period?.let { parcel.setPeriod(it, filter) }
        request.duration?.let { parcel.setDuration(it, filter) }
        callback.onResult(parcel)
    }

    companion object {
        /** Call in @Before; a new HealthConnectManager (new Application) then binds to this instance. */
        fun install() = FakeHealthConnect().also {
            ShadowServiceManager.addBinderService(Context.HEALTHCONNECT_SERVICE, IHealthConnectService::class.java, it)
        }

        /** Call in @After: Robolectric's reset does not remove added binder services, later tests would still see it. */
        fun uninstall() {
            @Suppress("UNCHECKED_CAST")
            (ShadowServiceManager::class.java.getDeclaredField("binderServices").apply { isAccessible = true }
                .get(null) as MutableMap<String, *>).remove(Context.HEALTHCONNECT_SERVICE)
        }
    }
}
