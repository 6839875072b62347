package app.flow

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * The shape of every JSON file this dashboard reads or writes: 2-space
 * indentation, defaults omitted, nulls omitted. Reads are lenient — unknown
 * keys are ignored.
 */
object JsonCodec {
    private val json = Json {
        prettyPrint = true
        prettyPrintIndent = "  "
        // Defaults and nulls are left out on write, so a reader falls back to the class defaults;
        // changing a default changes what old files mean.
        encodeDefaults = false
        explicitNulls = false
        ignoreUnknownKeys = true
    }

    /** Encodes [value] with [serializer], followed by a trailing newline. */
    fun <T> encodeJson(serializer: KSerializer<T>, value: T): String =
        json.encodeToString(serializer, value) + "\n"

    fun <T> decodeJson(serializer: KSerializer<T>, text: String): T =
        json.decodeFromString(serializer, text)
}
