// Stands in for the app's three servers: the home PC's bridge (diary-bridge.example), the sign-in
// service (dayline.example) and the diary service (diary-service.example). One HTTPS server on
// 127.0.0.1:443 answers all three by the Host header; the hosts file of stubs/ sends the names here.
package personal.dayline.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import personal.dayline.NoteVersion
import personal.dayline.makeNoteVersion

class StandInServer : AutoCloseable {
    /** When not blank, the bridge wants `Authorization: Bearer <bridgeToken>`, as a paired PC does. */
    @Volatile var bridgeToken: String = ""

    private class Update(val code: Long, val name: String, val notes: String, val apk: ByteArray, val sha256: String)

    @Volatile private var update: Update? = null

    private val received = ConcurrentHashMap<String, JSONObject>()
    private val outcomes = ConcurrentHashMap<String, JSONObject>()
    private val acks = ConcurrentHashMap.newKeySet<String>()
    private val activated = ConcurrentHashMap.newKeySet<String>()

    /** What the next recording is heard as ([hear]). */
    private val spoken = AtomicReference<String?>()

    /** Job payloads as the app sent them, by id. */
    val jobs: Map<String, JSONObject> = Collections.unmodifiableMap(received)
    val acknowledged: Set<String> = Collections.unmodifiableSet(acks)

    // The PC's copy of the notes and its own edits not yet handed back; a sync reads and writes
    // several of them at once, so both are guarded by notes.
    private class Note(var current: NoteVersion, val history: MutableList<NoteVersion> = mutableListOf())

    private val notes = HashMap<String, Note>()
    private val pcEdits = HashMap<String, NoteVersion>()

    private var server: HttpsServer? = null
    private var pool: ExecutorService? = null

    fun start(): StandInServer {
        // Daemon threads: a test that forgets close() must not keep the JVM alive.
        val threads = Executors.newFixedThreadPool(4) { task -> Thread(task, "stand-in").apply { isDaemon = true } }
        val https = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0)
        https.httpsConfigurator = HttpsConfigurator(tls())
        https.executor = threads
        https.createContext("/", ::handle)
        https.start()
        server = https
        pool = threads
        return this
    }

    override fun close() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    fun offerUpdate(versionCode: Long, name: String, notes: String, apk: ByteArray) {
        val digest = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        update = Update(versionCode, name, notes, apk.copyOf(), digest)
    }

    /** The next job that carries a recording is heard as [words]. */
    fun hear(words: String) = spoken.set(words)

    /** An edit made on the PC; the next /notes/sync that carries this note hands it back. */
    fun editNote(id: String, title: String, body: String) = synchronized(notes) {
        pcEdits[id] = makeNoteVersion(title, body, System.currentTimeMillis())
    }

    // The same file is the clients' trust store (surefire's argLine), so server and clients agree.
    private fun tls(): SSLContext {
        val path = System.getProperty("javax.net.ssl.trustStore") ?: "stubs/stand-in.p12"
        val password = (System.getProperty("javax.net.ssl.trustStorePassword") ?: "changeit").toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { FileInputStream(path).use { load(it, password) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        // Default provider: under Robolectric that is Conscrypt, and SunJSSE's context fails there.
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    private class Answer(val status: Int, val json: JSONObject, val bytes: ByteArray? = null)

    private class Refusal(val status: Int, message: String) : Exception(message)

    private fun refuse(status: Int, message: String): Nothing = throw Refusal(status, message)

    private fun handle(exchange: HttpExchange) {
        val answer = try {
            route(exchange)
        } catch (refusal: Refusal) {
            Answer(refusal.status, JSONObject().put("error", refusal.message))
        } catch (error: Exception) {
            Answer(500, JSONObject().put("error", "Сбой заглушки: $error"))
        }
        try {
            val bytes = answer.bytes ?: answer.json.toString().toByteArray()
            val type = if (answer.bytes != null) "application/vnd.android.package-archive" else "application/json; charset=utf-8"
            exchange.responseHeaders.set("Content-Type", type)
            // HTTP forbids a body on 204, and the JDK server enforces that: the {} stays unsent.
            if (answer.status == 204) exchange.sendResponseHeaders(204, -1)
            else {
                exchange.sendResponseHeaders(answer.status, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
        } finally {
            exchange.close()
        }
    }

    private fun route(exchange: HttpExchange): Answer {
        // A job's queue time runs from here, before its body is read, to the start of processing.
        val arrived = System.nanoTime()
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val get = exchange.requestMethod == "GET"
        val path = exchange.requestURI.path
        return when (host) {
            "diary-bridge.example" -> {
                val token = bridgeToken
                if (token.isNotBlank() && bearer(exchange) != token) refuse(401, "Неверный код подключения")
                val offer = update
                when {
                    get && path == "/health" -> ok(JSONObject().put("ok", true))
                    get && path == "/updates/latest" -> if (offer == null) Answer(204, JSONObject()) else ok(
                        JSONObject().put("version_code", offer.code).put("version_name", offer.name)
                            .put("notes", offer.notes).put("size", offer.apk.size).put("sha256", offer.sha256))
                    get && offer != null && path == "/updates/${offer.code}.apk" -> Answer(200, JSONObject(), offer.apk)
                    get && path.startsWith("/updates/") -> refuse(404, "Такого обновления на ПК нет")
                    else -> refuse(404, "Не найдено: $path")
                }
            }
            "dayline.example" -> when {
                !get && path == "/activate" -> activate(read(exchange))
                else -> refuse(404, "Не найдено: $path")
            }
            "diary-service.example" -> {
                val token = bearer(exchange)
                if (token == null || token !in activated) refuse(403, "Устройство не активировано")
                val job = Regex("/jobs/([^/]+)").matchEntire(path)?.groupValues?.get(1)
                val ack = Regex("/jobs/([^/]+)/ack").matchEntire(path)?.groupValues?.get(1)
                when {
                    get && path == "/health" -> ok(JSONObject().put("ok", true).put("weekly", true).put("workouts", true))
                    !get && path == "/jobs" -> submit(read(exchange), arrived)
                    get && job != null -> ok(outcomes[job] ?: JSONObject().put("status", "retry"))
                    !get && ack != null -> {
                        acks += ack
                        ok(JSONObject().put("ok", true))
                    }
                    !get && path == "/notes/sync" -> ok(sync(read(exchange)))
                    else -> refuse(404, "Не найдено: $path")
                }
            }
            else -> refuse(421, "Неизвестный адрес: $host")
        }
    }

    private fun ok(json: JSONObject) = Answer(200, json)

    private fun bearer(exchange: HttpExchange) =
        exchange.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()

    private fun read(exchange: HttpExchange): JSONObject = try {
        JSONObject(exchange.requestBody.readBytes().decodeToString())
    } catch (_: JSONException) {
        refuse(400, "Тело запроса — не JSON-объект")
    }

    // A sign-in, not a licence check: any well-formed device hash and token are let in.
    private fun activate(request: JSONObject): Answer {
        val hex = Regex("[0-9a-f]{64}")
        val device = request.optString("device")
        val token = request.optString("token")
        if (!device.matches(hex) || !token.matches(hex)) refuse(400, "Неверный запрос активации")
        activated += token
        return ok(JSONObject().put("ok", true))
    }

    private fun submit(payload: JSONObject, arrived: Long): Answer {
        val id = payload.optString("id").ifBlank { refuse(400, "В задании нет id") }
        received[id] = payload
        val started = System.nanoTime()
        val words = if (payload.has("audio")) spoken.getAndSet(null) else null
        val outcome = try {
            JSONObject().put("status", "done").put("result", recognize(payload, words))
        } catch (failure: JobFailure) {
            JSONObject().put("status", "error").put("stage", failure.stage)
                .put("error_type", failure.type).put("error", failure.message)
        }
        val finished = System.nanoTime()
        if (outcome.optString("status") == "done") outcome.put("timing_ms", JSONObject()
            .put("queue", (started - arrived) / 1_000_000).put("processing", (finished - started) / 1_000_000))
        // A resubmission (retry=1) replaces the earlier outcome.
        outcomes[id] = outcome
        return ok(JSONObject().put("id", id).put("status", "queued"))
    }

    private fun sync(request: JSONObject): JSONObject {
        val sent = request.optJSONArray("notes") ?: refuse(400, "Нет списка заметок")
        val replies = JSONArray()
        synchronized(notes) {
            for (i in 0 until sent.length()) {
                val item = sent.optJSONObject(i) ?: continue
                val id = item.optString("id")
                if (id.isBlank()) continue
                val phone = NoteVersion(
                    item.optString("title"), item.optString("body"), item.optLong("modified"), item.optString("hash"))
                val note = notes.getOrPut(id) { Note(phone) }
                // A later edit on the phone wins over the PC's copy; the copy goes to history.
                if (phone.hash != note.current.hash && phone.modified > note.current.modified) note.replace(phone)
                pcEdits.remove(id)?.let { edit -> if (edit.hash != note.current.hash) note.replace(edit) }
                replies.put(JSONObject().put("id", id).put("expected", phone.hash)
                    .put("current", note.current.json())
                    .put("history", JSONArray(note.history.map(NoteVersion::json))))
            }
        }
        return JSONObject().put("notes", replies)
    }

    private fun Note.replace(next: NoteVersion) {
        if (history.none { it.hash == current.hash }) history += current
        current = next
    }
}

/** A job the diary service gives up on, with the stage and code the app logs. */
private class JobFailure(val stage: String, val type: String, message: String) : Exception(message)

// Speech and photos can't be recognised here: each result is built from the request's own text,
// after the attachments have been checked for what they claim to be; a recording adds the [words]
// it was heard as, if any.
private fun recognize(payload: JSONObject, words: String?): JSONObject {
    // A WAV file opens with "RIFF", its size, then "WAVE"; a JPEG with FF D8.
    val audio = media(payload, "audio")
    if (audio != null && !(audio.opensWith("RIFF".toByteArray()) && audio.drop(8).take(4) == "WAVE".toByteArray().toList())) {
        throw JobFailure("Whisper", "BadAudio", "Голосовую запись не удалось прочитать")
    }
    val photo = media(payload, "photo")
    if (photo != null && !photo.opensWith(byteArrayOf(0xFF.toByte(), 0xD8.toByte()))) {
        throw JobFailure("processing", "BadPhoto", "Фото не удалось прочитать")
    }
    val text = listOfNotNull(words, payload.optString("text")).joinToString("\n").trim()
    val candidates = payload.optJSONArray("candidates").let { list ->
        (0 until (list?.length() ?: 0)).mapNotNull { list!!.optJSONObject(it) }
    }
    return when (val kind = payload.optString("kind")) {
        "food" -> if (text.isEmpty()) JSONObject().put("items", JSONArray())
            .put("question", "Что ты съел и сколько? Например: «гречка 200 г, 350 ккал»")
        else JSONObject().put("items", JSONArray(parts(text, foodFigures)))
        "weight" -> number.find(text)?.let { JSONObject().put("items", JSONArray()).put("weight_kg", decimal(it.value)) }
            ?: JSONObject().put("items", JSONArray()).put("question", "Сколько ты весишь? Напиши вес в килограммах, например 72,5")
        "thought" -> thought(text, candidates)
        "summary" -> summary(text.removePrefix("#"), candidates)
        // A workout's name as shown, and its exercise as a lowercase key.
        "workout" -> JSONObject().put("workouts", JSONArray(parts(text, workoutFigures).onEach {
            it.put("exercise", it.getString("name").lowercase()).put("name", it.getString("name").replaceFirstChar(Char::uppercase))
        }))
        "week_food", "week_thoughts", "week_workout" -> JSONObject().put("text", weekComment(kind, text))
        else -> throw JobFailure("processing", "UnknownKind", "Неизвестный вид записи: $kind")
    }
}

private fun media(payload: JSONObject, key: String): ByteArray? {
    if (!payload.has(key)) return null
    // Undecodable Base64 counts as a broken file, as empty bytes fail the checks.
    return runCatching { Base64.getDecoder().decode(payload.optString(key)) }.getOrDefault(ByteArray(0))
}

private fun ByteArray.opensWith(start: ByteArray) = size >= start.size && copyOf(start.size).contentEquals(start)

private const val NUM = "(\\d+(?:[.,]\\d+)?)"
private val number = Regex("\\d+(?:[.,]\\d+)?")

private fun decimal(text: String) = text.replace(',', '.').toDouble()

/** A figure a part of the text may carry, and how it fills the item. */
private class Figure(val pattern: Regex, val fill: JSONObject.(MatchResult) -> Unit)

private fun Regex.fills(key: String) = Figure(this) { put(key, decimal(it.groupValues.drop(1).first(String::isNotEmpty))) }

// "белки 10" or "10 г белка": the case of the word tells which side the number is on, so
// "гречка 200 г белки 10" keeps 200 as the amount.
private fun macro(key: String, before: String, after: String) = Regex(
    "(?:$before)\\s*[:=]?\\s*$NUM(?:\\s*г(?!\\p{L}))?|$NUM\\s*(?:г\\s*)?(?:$after)(?!\\p{L})",
    RegexOption.IGNORE_CASE,
).fills(key)

private val foodFigures = listOf(
    Regex("$NUM\\s*(?:ккал|kcal)", RegexOption.IGNORE_CASE).fills("energy_portion"),
    macro("protein_portion", "белок|белки", "белка|белков"),
    macro("fat_portion", "жиры|жир", "жира|жиров"),
    macro("carbs_portion", "углеводы", "углевода|углеводов"),
    Figure(Regex("$NUM\\s*(граммов|грамма|грамм|гр|г|кг|мл|л|штуки|штук|шт)(?!\\p{L})", RegexOption.IGNORE_CASE)) {
        // Every spelling of grams and pieces is stored as "г" and "шт".
        val unit = it.groupValues[2].lowercase()
        put("amount", decimal(it.groupValues[1]))
            .put("unit", if (unit.startsWith("гр") || unit == "г") "г" else if (unit.startsWith("шт")) "шт" else unit)
    },
)

private val workoutFigures = listOf(
    Figure(Regex("(\\d+)\\s*[xх×]\\s*(\\d+)", RegexOption.IGNORE_CASE)) {
        put("sets", it.groupValues[1].toInt()).put("reps", it.groupValues[2].toInt())
    },
    Regex("$NUM\\s*кг(?!\\p{L})", RegexOption.IGNORE_CASE).fills("weight_kg"),
    Regex("$NUM\\s*мин\\p{L}*", RegexOption.IGNORE_CASE).fills("duration_min"),
    Regex("$NUM\\s*км(?!\\p{L})", RegexOption.IGNORE_CASE).fills("distance_km"),
)

/**
 * One item per part of the text (commas, newlines, ";"; a comma between digits is a decimal mark).
 * The figures are taken out and the words left are the name; a part of figures only, as in
 * "гречка 200 г, 350 ккал", belongs to the item before it.
 */
private fun parts(text: String, figures: List<Figure>): List<JSONObject> {
    val items = mutableListOf<JSONObject>()
    for (part in text.split(Regex("[;\\n]|,(?!\\d)|(?<!\\d),")).map(String::trim).filter(String::isNotEmpty)) {
        val item = JSONObject()
        var rest = part
        for (figure in figures) {
            val match = figure.pattern.find(rest) ?: continue
            figure.fill(item, match)
            rest = rest.replaceRange(match.range, " ")
        }
        val name = rest.replace(Regex("\\s+"), " ").trim(' ', '.', ':', '-', '–', '—')
        val previous = items.lastOrNull()
        if (name.isEmpty() && previous != null) {
            item.keys().forEach { key -> if (!previous.has(key)) previous.put(key, item.get(key)) }
        } else items += item.put("name", name)
    }
    return items
}

private val tag = Regex("#([\\p{L}\\p{N}_-]+)")

private fun withoutTags(text: String) =
    text.replace(tag, " ").replace(Regex("\\s+"), " ").replace(Regex(" (?=[.,!?…:;])"), "").trim()

// Cut at a word boundary where there is one, so a title doesn't end in half a word.
private fun clip(text: String, limit: Int = 60): String {
    if (text.length <= limit) return text
    val cut = text.take(limit)
    return cut.substringBeforeLast(' ', cut).trim()
}

private fun tagsOf(card: JSONObject): Set<String> = card.optJSONArray("tags").let { tags ->
    (0 until (tags?.length() ?: 0)).map { tags!!.optString(it).removePrefix("#").lowercase() }.toSet()
}

private fun thought(text: String, candidates: List<JSONObject>): JSONObject {
    if (text.isEmpty()) return JSONObject().put("title", "").put("monologue", "")
        .put("question", "Мысль не удалось разобрать. Напиши её текстом")
    val sentences = text.split(Regex("(?<=[.!?…])\\s+|\\n+")).map(String::trim).filter(String::isNotEmpty)
    val cards = sentences.mapNotNull { sentence ->
        val tags = tag.findAll(sentence).map { it.groupValues[1].lowercase() }.distinct().toList()
        val body = withoutTags(sentence)
        if (tags.isEmpty() || body.isEmpty()) return@mapNotNull null
        val links = candidates.filter { tagsOf(it).any(tags::contains) }.map { it.optString("id") }
        JSONObject().put("id", UUID.randomUUID().toString()).put("title", clip(body)).put("body", body)
            .put("tags", JSONArray(tags)).put("links", JSONArray(links))
    }
    val first = sentences.first()
    return JSONObject().put("title", clip(withoutTags(first).ifEmpty { first }))
        .put("monologue", text).put("cards", JSONArray(cards))
}

private fun summary(tagText: String, candidates: List<JSONObject>): JSONObject {
    val monologue = if (candidates.isEmpty()) "Заметок с тегом #$tagText пока нет."
    else "Заметок с тегом #$tagText: ${candidates.size}.\n\n" + candidates.joinToString("\n\n") {
        listOf(it.optString("title"), it.optString("body")).filter(String::isNotBlank).joinToString("\n")
    }
    return JSONObject().put("title", "Сводка: $tagText").put("monologue", monologue)
        .put("sources", JSONArray(candidates.map { it.optString("id") }))
}

/** A short comment from the figures the week's prompt (WeekStats.prompt) states. */
private fun weekComment(kind: String, prompt: String): String {
    // "%" in the pattern marks the number; "45.0" and "1850,5" print as "45" and "1850,5".
    fun figure(pattern: String) = Regex(pattern.replace("%", "(-?\\d+(?:[.,]\\d+)?)")).find(prompt)
        ?.let { decimal(it.groupValues[1]) }?.let { if (it % 1.0 == 0.0) "${it.toLong()}" else "$it".replace('.', ',') }
    val lines = prompt.lines().filter(String::isNotBlank)
    val comment = when (kind) {
        "week_food" -> listOfNotNull(
            figure("Записанных дней питания: %")?.let { "Еда записана в $it дн. из 7." },
            figure("Среднее записанное: % ккал")?.let { "В среднем $it ккал в день." },
            figure("Среднее записанное: % г белка")?.let { "Белка в среднем $it г." },
            figure("Разница замеров: % кг")?.let { "Вес за неделю изменился на $it кг." },
        )
        "week_thoughts" -> {
            // Each thought of the week opens with "<date> · <title>".
            val titles = Regex("^\\d{4}-\\d{2}-\\d{2} · (.*)$", RegexOption.MULTILINE).findAll(prompt)
                .map { it.groupValues[1].trim() }.toList()
            listOfNotNull(
                "Записей мыслей за неделю: ${titles.size}.".takeIf { titles.isNotEmpty() },
                titles.firstOrNull(String::isNotEmpty)?.let { "Первая — «$it»." },
            )
        }
        else -> {
            val steps = Regex(": (\\d+) шагов").findAll(prompt).sumOf { it.groupValues[1].toLong() }
            listOfNotNull(
                figure("Тренировок: %")?.let { "Тренировок: $it." },
                figure("Активных дней: %")?.let { "Активных дней: $it." },
                figure("Минут: %")?.let { "Минут в тренировках: $it." },
                "Шагов за неделю: $steps.".takeIf { steps > 0 },
            )
        }
    }
    return comment.joinToString(" ").ifEmpty { "Строк в сводке недели: ${lines.size}." }
}
