/*
 * Shared diary helpers. They read org.json values leniently, send requests to a bridge server at a
 * bare base address, re-encode photos as upright JPEG bytes, and add up food metrics and body
 * weight per day. Entry results are JSONObjects holding an "items" array whose objects carry
 * "<metric>_portion" numbers, with keys built from metrics. manualResult writes that shape and
 * totals reads it back. weights produces the date-sorted list that proteinWeightOn needs for its
 * binary search.
 */
package personal.dayline

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URI
import java.time.LocalDate
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * The NaN default means a missing key, a non-numeric value and an infinite value all come back as
 * null.
 */
internal fun JSONObject.number(key: String): Double? =
    optDouble(key, Double.NaN).takeIf { it.isFinite() }

/**
 * An explicit JSON null gives an empty string instead of optString's text for it.
 */
internal fun JSONObject.string(key: String): String =
    if (isNull(key)) "" else optString(key)

internal fun JSONObject.array(key: String): List<JSONObject> {
    val values = optJSONArray(key) ?: return emptyList()
    // getJSONObject throws if an element of the array is not an object.
    return (0 until values.length()).map(values::getJSONObject)
}

internal fun JSONObject.strings(key: String): List<String> {
    val values = optJSONArray(key) ?: return emptyList()
    // Blank elements are dropped, so ["a", "", " "] gives ["a"].
    return (0 until values.length()).map(values::optString).filter(String::isNotBlank)
}

// The same readers in the form most callers use.
@JvmName("numberIn") internal fun number(obj: JSONObject, key: String) = obj.number(key)
@JvmName("stringIn") internal fun string(obj: JSONObject, key: String) = obj.string(key)
@JvmName("arrayIn") internal fun array(obj: JSONObject, key: String) = obj.array(key)
@JvmName("stringsIn") internal fun strings(obj: JSONObject, key: String) = obj.strings(key)

/**
 * Order matters: manualResult pairs the entered numbers with these names in order, and totals
 * returns its values in this order.
 */
internal val metrics = listOf("energy", "protein", "fat", "carbs")

internal val captureWriteLock = Any()

internal fun isThought(kind: String) = kind == "thought" || kind == "summary"

// Only known stages and plain error codes end up in the diagnostics log.
internal fun recordDiagnostic(context: Context, kind: String, stage: String, code: String) {
    // Any stage outside this set is logged as "processing".
    val safeStage = stage.takeIf {
        it in setOf("Whisper", "Codex", "Obsidian", "processing", "connection", "upload", "capture", "steps")
    } ?: "processing"
    // A code with other characters, or longer than 50, is logged as "Error".
    val safeCode = code.takeIf { it.matches(Regex("[A-Za-z0-9_]{1,50}")) } ?: "Error"
    CaptureDiagnostics.append(context, "$kind · $safeStage · $safeCode")
}

internal fun fmt(value: Double?) = value?.let {
    // Whole numbers print without decimals, so 12.0 gives "12". Others get one decimal with a
    // comma, so 12.34 gives "12,3". Null gives a dash.
    if (it == it.roundToInt().toDouble()) "${it.roundToInt()}" else String.format(Locale.US, "%.1f", it).replace('.', ',')
} ?: "—"

@JvmName("fmtOf") internal fun Double?.fmt() = fmt(this)

internal fun bridgeRequest(
    base: String,
    key: String,
    path: String,
    body: File? = null,
): JSONObject {
    val destination = URI(base)
    // The base must be only scheme, host and optional port, because path is appended to it as text
    // below.
    require(
        destination.scheme in listOf("http", "https") &&
            destination.host != null &&
            destination.userInfo == null &&
            (destination.path.isNullOrEmpty() || destination.path == "/") &&
            destination.rawQuery == null &&
            destination.rawFragment == null) { "Укажи адрес ПК, например http://192.168.1.10:8765" }
    val connection = URI(base + path).toURL().openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 4_000
        connection.readTimeout = 12_000
        // A redirect is not followed, so a 3xx status lands in the error branch.
        connection.instanceFollowRedirects = false
        if (key.isNotBlank()) connection.setRequestProperty("Authorization", "Bearer $key")
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // The length comes from the file size, so the body is streamed without being buffered
            // in memory.
            connection.setFixedLengthStreamingMode(body.length())
            FileInputStream(body).use { input -> connection.outputStream.use { input.copyTo(it) } }
        }
        val status = connection.responseCode
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        // A missing or empty body gives an empty object. A body that is not JSON throws
        // JSONException.
        val result = stream?.bufferedReader()?.use { JSONObject(it.readText()) } ?: JSONObject()
        if (status !in 200..299) {
            // The message is taken from "error", then "detail", then a generic text with the
            // status.
            val message = result.string("error").ifBlank { result.string("detail").ifBlank { "Ошибка подключения ($status)" } }
            throw DiaryHttpException(status, message)
        }
        return result
    } finally {
        connection.disconnect()
    }
}

internal fun jpeg(file: File): ByteArray {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    var sample = 1
    // Halves resolution until the longer side fits 2600. A 6000 px side gives 6000 at 1, 3000 at 2
    // and 1500 at 4, so sample is 4.
    while (max(bounds.outWidth, bounds.outHeight) / sample > 2_600) {
        sample *= 2
    }
    val original = BitmapFactory.decodeFile(
        file.path,
        BitmapFactory.Options().apply { inSampleSize = sample },
    ) ?: error("Фото не удалось прочитать")
    // Mirrored and unknown orientations are left unrotated.
    val angle = when (
        ExifInterface(file.path).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL,
        )
    ) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> 0f
    }
    val bitmap = if (angle == 0f) {
        original
    } else {
        Bitmap.createBitmap(
            original,
            0,
            0,
            original.width,
            original.height,
            Matrix().apply { postRotate(angle) },
            true,
        )
    }
    return ByteArrayOutputStream().use {
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
        // Both bitmaps are recycled only after compress has written the bytes.
        if (bitmap !== original) bitmap.recycle()
        original.recycle()
        it.toByteArray()
    }
}

internal fun totals(entries: List<Entry>, day: LocalDate): List<Double?> {
    val items = entries.filter { it.date == day && it.kind == "food" }
        .flatMap { it.result.array("items") }
    return metrics.map { metric ->
        val values = items.mapNotNull { it.number("${metric}_portion") }
        // The result is null when the day has items but none gives this metric, and 0.0 when the
        // day has no food items. Items with 10 and with no protein give 10.
        if (values.isEmpty() && items.isNotEmpty()) null else values.sum()
    }
}

/**
 * distinctBy keeps the first entry per date in input order, before sorting.
 */
internal fun weights(entries: List<Entry>) = entries
    .filter { it.kind == "weight" }
    .mapNotNull { entry -> entry.result.number("weight_kg")?.let { entry.date to it } }
    .distinctBy { it.first }
    .sortedBy { it.first }

internal fun proteinWeight(entries: List<Entry>, day: LocalDate): Double? {
    return proteinWeightOn(weights(entries), day)
}

// Averages the measurements of the last seven days when there are at least four,
// otherwise takes the latest measurement up to the day.
internal fun proteinWeightOn(measurements: List<Pair<LocalDate, Double>>, day: LocalDate): Double? {
    // The list must be sorted by date. A miss returns -(insertion point)-1, so end is always the
    // count of measurements on or before day.
    val current = measurements.binarySearch { it.first.compareTo(day) }
    val end = if (current >= 0) current + 1 else -current - 1
    if (end == 0) return null
    val first = day.minusDays(6)
    // Takes at most seven measurements ending at day, keeping those from day-6 onward. Four such
    // days are averaged; three fall back to the latest measurement.
    val window = measurements.subList(maxOf(0, end - 7), end).filter { !it.first.isBefore(first) }
    return if (window.size >= 4) window.map { it.second }.average() else measurements[end - 1].second
}

internal fun manualResult(name: String, numbers: List<String>, weight: String): JSONObject {
    val result = JSONObject().put("items", JSONArray())
    // A comma decimal is accepted, and an unparsable weight is simply left out.
    weight.replace(',', '.').toDoubleOrNull()?.let { result.put("weight_kg", it) }
    if (name.isBlank()) return result
    val item = JSONObject().put("name", name).put("source", "Введено вручную").put("estimated", false)
    // zip stops at the shorter list. An unparsable value is stored as JSON null, which number
    // reads as null.
    metrics.zip(numbers).forEach { (metric, value) ->
        item.put("${metric}_portion", value.replace(',', '.').toDoubleOrNull() ?: JSONObject.NULL)
    }
    if (item.number("energy_portion") == null) {
        val protein = item.number("protein_portion")
        val fat = item.number("fat_portion")
        val carbs = item.number("carbs_portion")
        if (protein != null && fat != null && carbs != null) {
            // Uses 4, 9 and 4 kcal per gram. Protein 10, fat 5 and carbs 20 give 40+45+80=165,
            // flagged as estimated.
            item.put("energy_portion", protein * 4 + fat * 9 + carbs * 4).put("estimated", true)
        }
    }
    result.getJSONArray("items").put(item)
    return result
}
