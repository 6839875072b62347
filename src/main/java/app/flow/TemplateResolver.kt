/*
 * Looks up settings sections in a TranslationTable: either one section by path and key, or the
 * values behind `{{key}}` templates.
 */
package app.flow

/**
 * `{{key}}` templates take their text from the settings sections named in a
 * registry, the first registered first. A template none of them holds fails.
 */
object TemplateResolver {
    /**
     * Keys may hold dots and dashes, as in `{{ home.title }}`.
     */
    private val template = Regex("""\{\{\s*([\w.-]+)\s*}}""")

    /** The section `path/key` (`path` for a blank key): null for a blank path, a failure when [table] lacks it. */
    fun resolve(table: TranslationTable?, path: String, key: String): Result<TranslationTable.Section?> {
        if (path.isBlank()) return Result.success(null)
        // The path screens with the key home looks up the section screens/home.
        val name = if (key.isBlank()) path else "$path/$key"
        val section = table?.sections?.firstOrNull { it.name == name }
            ?: return Result.failure(IllegalArgumentException("No settings section '$name'"))
        return Result.success(section)
    }

    fun resolve(text: String, table: TranslationTable?, registry: Param): Result<String> = runCatching {
        // Registered names with no section are skipped, and a null table leaves no sections, so
        // any template then fails.
        val sections = registry.snapshot().mapNotNull { name -> table?.sections?.firstOrNull { it.name == name } }
        template.replace(text) { m ->
            sections.firstNotNullOfOrNull { it.values[m.groupValues[1]] }
                ?: throw IllegalArgumentException("No text for ${m.value}")
        }
    }
}
