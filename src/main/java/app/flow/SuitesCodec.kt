/*
 * Converts Suite lists to and from JSON text through JsonCodec, with SuitesFile and SuiteEntry as
 * the serialized shape; decoding also cleans each suite's tags.
 */
package app.flow

object SuitesCodec {
    fun encode(list: List<Suite>): String? {
        // An empty list gives null instead of an empty SuitesFile.
        if (list.isEmpty()) return null
        val suites = list.map { SuiteEntry(name = it.name, tags = it.tags) }
        return JsonCodec.encodeJson(SuitesFile.serializer(), SuitesFile(suites))
    }

    fun decode(s: String): List<Suite> {
        val file = JsonCodec.decodeJson(SuitesFile.serializer(), s)
        return file.suites.map { entry ->
            Suite(
                entry.name,
                // Tags that fail normalization are dropped, duplicates removed.
                entry.tags.mapNotNull { TagNormalizer.normalize(it) }.distinct(),
            )
        }
    }
}
