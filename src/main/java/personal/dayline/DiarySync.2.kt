package personal.dayline

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import org.json.JSONObject

private const val HOURLY_SYNC = "dayline-hourly"
private const val OPEN_SYNC = "dayline-open"
/**
 * Any connected network satisfies this, so sync can also run off Wi-Fi.
 */
private val syncConstraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
internal val syncLock = Any()

fun onWifi(context: Context): Boolean {
    val manager = context.getSystemService(ConnectivityManager::class.java)
    val capabilities = manager?.getNetworkCapabilities(manager.activeNetwork)
    // False when there is no manager, no active network or no Wi-Fi transport.
    return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
}

fun scheduleDiarySync(context: Context, whenOpening: Boolean = false, afterCapture: Boolean = false) {
    val manager = WorkManager.getInstance(context)
    // KEEP leaves an existing hourly schedule in place, so repeated calls don't reset its timing.
    manager.enqueueUniquePeriodicWork(
        HOURLY_SYNC,
        ExistingPeriodicWorkPolicy.KEEP,
        PeriodicWorkRequestBuilder<DiarySync>(1, TimeUnit.HOURS).setConstraints(syncConstraints).build(),
    )
    if (whenOpening) {
        // After a capture, the sync is queued behind a running one rather than dropped, so the new
        // entry is included.
        manager.enqueueUniqueWork(
            OPEN_SYNC,
            if (afterCapture) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<DiarySync>().setConstraints(syncConstraints).build(),
        )
    }
}

fun observeDiarySync(activity: MainActivity, state: DiaryState) {
    val manager = WorkManager.getInstance(activity)
    listOf(HOURLY_SYNC, OPEN_SYNC).forEach { name ->
        manager.getWorkInfosForUniqueWorkLiveData(name).observe(activity) { state.refresh() }
    }
}

fun canSaveAutomatically(kind: String, data: JSONObject): Boolean = when {
    isThought(kind) -> string(data, "monologue").isNotBlank()
    // Thoughts are checked first, so a pending question only blocks other kinds.
    string(data, "question").isNotBlank() -> false
    // The bounds 1 and 800 are inclusive; a missing weight fails.
    kind == "weight" -> number(data, "weight_kg")?.let { it >= 1 && it <= 800 } == true
    // An empty list fails; a zero energy_portion passes.
    kind == "food" -> array(data, "items").isNotEmpty() && array(data, "items").all {
        string(it, "name").isNotBlank() && (number(it, "energy_portion")?.let { value -> value >= 0 } == true)
    }

    else -> false
}
