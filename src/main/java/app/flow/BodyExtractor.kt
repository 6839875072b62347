/*
 * Pairs a body with a file extension by trying a JSON parse first and then looking for a leading
 * angle bracket.
 */
package app.flow

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * A body's text, unchanged, and the extension of its file: `.json` for a JSON object or array,
 * `.xml` when it starts with `<`, else `.txt`.
 */
object BodyExtractor {
    fun extract(body: String): Pair<String, String> = body to when {
        isJson(body) -> ".json"
        body.trimStart().startsWith("<") -> ".xml"
        else -> ".txt"
    }

    private fun isJson(body: String): Boolean = try {
        // A parsed scalar such as 42 is not an object or array, so it falls through to the other
        // checks.
        Json.parseToJsonElement(body).let { it is JsonObject || it is JsonArray }
    } catch (e: SerializationException) {
        false
    }
}
