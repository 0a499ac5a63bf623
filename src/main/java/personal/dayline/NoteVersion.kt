package personal.dayline

import org.json.JSONObject

data class NoteVersion(val title: String, val body: String, val modified: Long, val hash: String) {
    /**
     * Keys mirror the field names; modified goes in as a number.
     */
    fun json(): JSONObject = JSONObject()
        .put("title", title).put("body", body).put("modified", modified).put("hash", hash)
}
