/*
 * Checks a computer endpoint for a newer build of this app, downloads and verifies the APK, and
 * hands it to the Android package installer. check and downloadAndInstall set busy and status on
 * the UI thread, run the network work on one background worker, and post results back with
 * runOnUiThread. release, status, busy and downloadProgress are Compose state that the UI reads.
 * downloadAndInstall does nothing until check has stored a release. When this app may not install
 * packages, install parks the file, and onInstallPermissionResult must be called after the
 * settings screen returns so the install can resume.
 */
package personal.dayline

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONObject

class DiaryUpdates(
    private val activity: MainActivity,
    private val diary: DiaryState,
    private val requestInstallPermission: (Intent) -> Unit,
) {
    /**
     * A single thread, together with the busy flag, keeps a check and a download from running at
     * the same time.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * These flags make signer data available both for the installed package and for downloaded
     * archives, so the two can be compared.
     */
    private val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
    private val installed = activity.packageManager.getPackageInfo(activity.packageName, flags)
    private val cache = File(activity.cacheDir, "updates")

    var release by mutableStateOf<DiaryRelease?>(null)
        private set
    var status by mutableStateOf("")
        private set
    var busy by mutableStateOf(false)
        private set
    var downloadProgress by mutableStateOf<Float?>(null)
        private set
    val versionName: String = installed.versionName ?: ""

    /**
     * lastCheck and lastEndpoint throttle automatic checks only; a manual check ignores them but
     * still updates them.
     */
    private var lastCheck = 0L
    private var lastEndpoint = ""
    /**
     * Holds a verified APK while the user decides on the install-sources permission.
     */
    private var waitingForPermission: File? = null

    fun check(manual: Boolean = false) {
        val endpoint = diary.endpoint
        val token = diary.token
        if (endpoint.isBlank()) {
            if (manual) status = "Сначала подключи компьютер"
            return
        }
        if (busy) return

        val now = SystemClock.elapsedRealtime()
        // For example, with the last check at 20 000 ms and now at 40 000 ms, the gap is 20 000,
        // which is below 30 000, so an automatic check against the same endpoint returns here.
        if (!manual && endpoint == lastEndpoint && now - lastCheck < 30_000) return
        lastEndpoint = endpoint
        lastCheck = now
        busy = true
        status = if (manual) "Проверяю обновления…" else ""

        worker.execute {
            val result = runCatching {
                val connection = connect(endpoint, token, "/updates/latest")
                try {
                    when (connection.responseCode) {
                        // 204 and 404 mean there is no update, and so does a release whose
                        // version_code is not above the installed one. Each of these stores null
                        // in release.
                        204, 404 -> null
                        200 -> {
                            val body = connection.inputStream.bufferedReader().use { it.readText() }
                            parse(JSONObject(body)).takeIf { it.version > version(installed) }
                        }
                        else -> error("ПК не ответил на запрос обновления")
                    }
                } finally {
                    connection.disconnect()
                }
            }
            activity.runOnUiThread {
                busy = false
                // If the endpoint or token changed while the request ran, the result is dropped
                // and a fresh automatic check starts, subject to the same throttle.
                if (endpoint != diary.endpoint || token != diary.token) return@runOnUiThread check()
                result.onSuccess {
                    release = it
                    status = if (manual && it == null) "Установлена последняя версия" else ""
                }
                // A failed automatic check stays silent and leaves the previous release in place.
                if (result.isFailure && manual) status = "Не удалось проверить обновления. Проверь связь с ПК."
            }
        }
    }

    fun downloadAndInstall() {
        val update = release ?: return
        if (busy) return
        val endpoint = diary.endpoint
        val token = diary.token
        busy = true
        status = "Скачиваю обновление…"
        // 0f shows progress from the start, and null hides it again once the worker finishes.
        downloadProgress = 0f
        worker.execute {
            val result = runCatching { download(endpoint, token, update) }
            activity.runOnUiThread {
                busy = false
                downloadProgress = null
                if (endpoint != diary.endpoint || token != diary.token) return@runOnUiThread
                result.onSuccess(::install)
                // Exception messages from download, connect and parse are shown to the user as
                // they are.
                result.exceptionOrNull()?.let { status = it.message ?: "Не удалось скачать обновление" }
            }
        }
    }

    fun onInstallPermissionResult() {
        val installer = waitingForPermission ?: return
        waitingForPermission = null
        if (activity.packageManager.canRequestPackageInstalls()) install(installer) else {
            status = "Разреши установку для «Дневника», чтобы продолжить"
        }
    }

    /**
     * Reuses a cached APK that already passes every check. Otherwise it streams into a .part.apk
     * file, hashing while it writes, and renames the file to its final name only after size,
     * digest, package and signer checks pass.
     */
    private fun download(endpoint: String, token: String, update: DiaryRelease): File {
        cache.mkdirs()
        val current = File(cache, "dayline-${update.version}.apk")
        if (current.matchesReleaseDigest(update)) return current

        val pending = File(cache, "dayline-${update.version}.part.apk")
        val connection = connect(endpoint, token, "/updates/${update.version}.apk")
        try {
            if (connection.responseCode != 200) error("APK на компьютере недоступен. Проверь обновления ещё раз.")
            val digest = MessageDigest.getInstance("SHA-256")
            var received = 0L
            var reportedBytes = 0L
            connection.inputStream.use { input ->
                pending.outputStream().use { output ->
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        received += count
                        // The check runs before the write, so the file on disk never grows past
                        // the announced size.
                        if (received > update.size) error("Размер файла обновления не совпал")
                        output.write(buffer, 0, count)
                        digest.update(buffer, 0, count)
                        // Progress is posted about every 256 KiB; for example, with size 1 048 576
                        // the first report after 262 144 bytes is 0.25.
                        if (received - reportedBytes >= 256 * 1024) {
                            reportedBytes = received
                            val progress = received.toFloat() / update.size
                            activity.runOnUiThread { downloadProgress = progress }
                        }
                    }
                }
            }
            // A short download fails here, because received must equal size exactly.
            if (received != update.size || digest.digest().hex() != update.digest) error("Проверка файла обновления не прошла")
            if (!pending.matchesInstalled(update)) error("Подпись или версия APK не совпала с приложением")
            // The old file is removed first so that renameTo is not blocked by an existing target.
            current.delete()
            if (!pending.renameTo(current)) error("Не удалось сохранить обновление")
            // Deletes every other .apk in the cache, which includes older versions.
            cache.listFiles()
                ?.filter { it != current && it.extension == "apk" }
                ?.forEach { it.delete() }
            return current
        } finally {
            connection.disconnect()
            // After a successful rename nothing is left at this path, while on failure this
            // removes the partial file.
            pending.delete()
        }
    }

    private fun File.matchesReleaseDigest(update: DiaryRelease): Boolean {
        // The cheap size and archive checks run before the whole file is hashed.
        if (!isFile || length() != update.size || !matchesInstalled(update)) return false
        val digest = MessageDigest.getInstance("SHA-256")
        inputStream().use { input -> val buffer = ByteArray(32 * 1024); while (true) { val count = input.read(buffer); if (count < 0) break; digest.update(buffer, 0, count) } }
        return digest.digest().hex() == update.digest
    }

    // The archive must be the same package, the announced version and signed by the installed app's signers.
    private fun File.matchesInstalled(update: DiaryRelease): Boolean {
        // If the archive cannot be parsed, the file is rejected.
        val archive = activity.packageManager.getPackageArchiveInfo(absolutePath, flags) ?: return false
        val installedSigners = signatures(installed)
        // An empty installed signer set is rejected so that two unsigned packages never count as a
        // match.
        return archive.packageName == installed.packageName &&
            version(archive) == update.version &&
            installedSigners.isNotEmpty() &&
            signatures(archive) == installedSigners
    }

    private fun install(file: File) {
        runCatching {
            if (!activity.packageManager.canRequestPackageInstalls()) {
                status = "Разреши установку обновлений для «Дневника»"
                waitingForPermission = file
                requestInstallPermission(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}"),
                    ),
                )
            } else {
                // The authority must match a FileProvider configured for this app that covers the
                // updates cache folder.
                val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
                status = "Подтверди обновление в окне Android"
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW).setDataAndType(
                        uri,
                        "application/vnd.android.package-archive",
                    ).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                )
            }
        }.onFailure {
            // Clearing the parked file stops a later permission result from retrying this install.
            waitingForPermission = null
            status = "Не удалось открыть установщик Android"
        }
    }

    // Only a bare http(s) origin without user info, path, query or fragment is accepted as endpoint.
    private fun connect(endpoint: String, token: String, path: String): HttpURLConnection {
        URI(endpoint).takeIf {
            it.scheme in setOf("http", "https") && it.host != null && it.userInfo == null && it.path.orEmpty().isEmpty() && it.rawQuery == null && it.rawFragment == null
        } ?: throw IllegalArgumentException("Проверь адрес компьютера")
        val connection = URI(endpoint + path).toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = 4000
        connection.readTimeout = 15_000
        // Redirects are not followed, so a 3xx reply counts as a failure in both check and
        // download.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Authorization", "Bearer $token")
        return connection
    }

    private fun parse(data: JSONObject): DiaryRelease {
        val result = DiaryRelease(
            data.getLong("version_code"),
            data.getString("version_name"),
            data.optString("notes"),
            data.getLong("size"),
            data.getString("sha256"),
        )
        // The digest must be 64 lowercase hex characters, because it is compared with the
        // lowercase output of hex().
        require(result.version > 0 && result.size in 1..100_000_000 && result.digest.matches(Regex("[0-9a-f]{64}"))) { "ПК вернул неверные данные обновления" }
        return result
    }

    private fun version(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()

    private fun signatures(info: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= 28) {
            info.signingInfo?.apkContentsSigners
        } else @Suppress("DEPRECATION") info.signatures
        // Each signer certificate is reduced to the SHA-256 hex of its bytes, and a null array
        // yields an empty set.
        return signatures.orEmpty().map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).hex() }.toSet()
    }

    /**
     * Each byte is masked to 0–255 before formatting, so -1 becomes "ff".
     */
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
