package personal.dayline

import android.content.Context
import android.os.Build
import android.os.ext.SdkExtensions
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads step counts from Health Connect. */
class StepsRepository(private val context: Context)
{
    suspend fun readSteps(): StepsState = withContext(Dispatchers.IO) {
        when (HealthConnectClient.getSdkStatus(context)) {
            // This state is kept apart from Unavailable, since an update to the provider can make
            // the SDK available.
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED ->
                return@withContext StepsState.NeedsProvider
            HealthConnectClient.SDK_AVAILABLE -> Unit
            else -> return@withContext StepsState.Unavailable
        }
        // The client is created only after the status is SDK_AVAILABLE.
        val client = HealthConnectClient.getOrCreate(context)

        val granted = client.permissionController.getGrantedPermissions()
        // Without the steps read permission, no aggregate is requested.
        if (stepsPermission !in granted) return@withContext StepsState.NeedsAccess

        // Android 14+ with extension version 20 or later counts as stable totals.
        val stable = Build.VERSION.SDK_INT >= 34 &&
                SdkExtensions.getExtensionVersion(Build.VERSION_CODES.UPSIDE_DOWN_CAKE) >= 20

        // The zone is read once, so today, end and the week start all use the same zone.
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        // The range ends at the start of tomorrow in the local zone, so today's total covers the
        // whole local day, even on 23- or 25-hour days.
        val end = today.plusDays(1).atStartOfDay(zone).toInstant()

        StepsState.Ready(
            today = total(client, zone, end, today),
            week = total(client, zone, end, stepWeekStart(today)),
            phoneCanCount = stable,
        )
    }

    /** null = no steps in that span (absence, not zero). */
    private suspend fun total(
        client: HealthConnectClient,
        zone: ZoneId, end: Instant, from: LocalDate
    ): Long? = client.aggregate(
        AggregateRequest(
            metrics = setOf(StepsRecord.COUNT_TOTAL),
            timeRangeFilter = TimeRangeFilter.between(from.atStartOfDay(zone).toInstant(), end),
        )
    )[StepsRecord.COUNT_TOTAL]

    /**
     * Daily step totals per day, for the calendar. Caches what it reads and
     * returns everything cached.
     *
     * @param month the month the calendar displays, drives how far back to read.
     */
    suspend fun calendar(month: YearMonth): Map<LocalDate, Long> = withContext(Dispatchers.IO) {
        // use closes the database once the cached days are read.
        DiaryDb(context).use { db ->
            if (HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE) {
                val client = HealthConnectClient.getOrCreate(context)
                if (stepsPermission in client.permissionController.getGrantedPermissions()) {
                    val zone = ZoneId.systemDefault()
                    val today = LocalDate.now(zone)

                    // The first read date is remembered; nothing earlier than 28 days
                    // before it is ever read.
                    val prefs = context.getSharedPreferences("diary", Context.MODE_PRIVATE)
                    // The first call stores today and keeps it for good, so reads never reach
                    // before 28 days earlier than that date. If that date is day D, the earliest
                    // read is D−28.
                    val firstSeen = prefs.getString("step_first_read", null)
                        ?.let { LocalDate.parse(it) }
                        ?: today.also {
                            // This runs only when no date is stored, so a saved date is never
                            // overwritten.
                            prefs.edit().putString("step_first_read", it.toString()).apply()
                        }

                    // The last seven days up to today.
                    val recent = daysSteps(
                        client, maxOf(today.minusDays(6), firstSeen.minusDays(28)), today.plusDays(1)
                    )

                    // The displayed month, clipped to the read start and to today.
                    val history = daysSteps(
                        client,
                        maxOf(month.atDay(1), firstSeen.minusDays(28)),
                        minOf(month.plusMonths(1).atDay(1), today.plusDays(1))
                    )

                    // Recent values win over the month's values for the same day.
                    db.saveStepDays(history + recent)
                }
            }
            // This returns every cached day, even when Health Connect is unavailable or access is
            // missing, so the calendar still shows earlier reads.
            db.stepDays()
        }
    }

    /** Steps per day in [from, until), aggregated by Health Connect, not summed here. */
    private suspend fun daysSteps(
        client: HealthConnectClient,
        from: LocalDate, until: LocalDate
    ): Map<LocalDate, Long> =
        if (from >= until) emptyMap()
        else client.aggregateGroupByPeriod(
            AggregateGroupByPeriodRequest(
                metrics = setOf(StepsRecord.COUNT_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(from.atStartOfDay(), until.atStartOfDay()),
                timeRangeSlicer = Period.ofDays(1),
            )
        ).mapNotNull { bucket ->
            bucket.result[StepsRecord.COUNT_TOTAL]
                ?.let { bucket.startTime.toLocalDate() to it }
        }.toMap()
}
