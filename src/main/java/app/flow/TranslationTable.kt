/*
 * Sections form a list, so lookups by name take the first match.
 */
package app.flow

/** Settings sections by name, each a table of texts by key, see [TemplateResolver]. */
data class TranslationTable(val sections: List<Section>) {
    data class Section(val name: String, val values: Map<String, String>)
}
