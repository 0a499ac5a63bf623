package personal.dayline

import java.security.MessageDigest
import org.json.JSONObject

data class NoteVersion(val title: String, val body: String, val modified: Long, val hash: String) {
    /**
     * Keys mirror the field names; modified goes in as a number.
     */
    fun json(): JSONObject = JSONObject()
        .put("title", title).put("body", body).put("modified", modified).put("hash", hash)
}

internal fun noteVersion(json: JSONObject) = NoteVersion(
    json.getString("title"), json.getString("body"), json.getLong("modified"), json.getString("hash"),
)

/**
 * The hash covers the text only, so the same title and body give the same version whenever they
 * were written.
 */
internal fun makeNoteVersion(title: String, body: String, modified: Long): NoteVersion {
    val digest = MessageDigest.getInstance("SHA-256").digest("$title\u0000$body".toByteArray(Charsets.UTF_8))
    return NoteVersion(title, body, modified, digest.joinToString("") { "%02x".format(it) })
}
