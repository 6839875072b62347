/*
 * decode reads the project file and attaches each param's source from the file it names. It then
 * reads the scenario and chain files through readAll and returns the profile with a new FileIds of
 * name to path. Read errors collect in unreadable and usage notes in warnings. Both live on the
 * instance and are returned by reference, so a second decode adds to the same collections.
 */
package app.flow

import kotlinx.serialization.KSerializer

/**
 * Reads what [ProjectEncoder] writes back into a profile. A file that can't be
 * read goes into `unreadable` and the rest is still read; `warnings` tell what
 * was read but can't be used. Scenarios and chains come in the order of [ids],
 * then by path.
 */
class ProjectDecoder(
    private val files: Map<String, ProjectFiles.SourceFile>,
    private val ids: FileIds,
    private val locale: () -> String,
) {
    private val unreadable = mutableMapOf<String, String>()
    private val warnings = mutableListOf<String>()

    fun decode(): ProjectFiles.DecodedProject {
        // When both names exist, devscenario-project.json is read.
        val projectPath = listOf("devscenario-project.json", "crux-project.json").firstOrNull { it in files }
        // A missing or unreadable project file gives an empty profile; an unreadable one is also
        // recorded in unreadable.
        val project = projectPath?.let { read(it, ProfileSpec.serializer()) } ?: ProfileSpec()
        val params = project.params.mapNotNull { p ->
            val file = files[p.file]
            if (file == null) warnings += "${p.name}: ${p.file} is missing"
            // A param whose file is absent is dropped from the profile rather than kept without a
            // source.
            file?.let { p.copy(source = it.text) }
        }
        val listed = project.params.map { it.file }.toSet()
        files.keys.filter { ProjectFiles.isProjectPath(it) && ProjectFiles.isDsFile(it) && it !in listed }
            .sorted().forEach { warnings += "$it is not a param of the project file" }
        val scenarios = readAll(".scenario.json", ids.scenarios, Scenario.serializer(), Scenario::name)
        val chains = readAll(".chain.json", ids.chains, Chain.serializer(), Chain::name)
        return ProjectFiles.DecodedProject(
            ProfileSpec(params, scenarios.values.toList(), chains.values.toList(), project.translations),
            FileIds(scenarios.entries.associate { it.value.name to it.key }, chains.entries.associate { it.value.name to it.key }),
            unreadable,
            warnings,
        )
    }

    /** path -> item, for the project files ending in [suffix]. */
    private fun <T> readAll(suffix: String, known: Map<String, String>, serializer: KSerializer<T>, name: (T) -> String): Map<String, T> {
        val order = known.values.withIndex().associate { (i, path) -> path to i }
        // Paths listed in ids come first, in their listed order, and the rest follow sorted by
        // path. With a then b known and files z, b and a present, the order is a, b, z.
        val items = files.keys.filter { ProjectFiles.isProjectPath(it) && it.endsWith(suffix) }
            .sortedWith(compareBy<String> { order[it] ?: Int.MAX_VALUE }.thenBy { it })
            .mapNotNull { path -> read(path, serializer)?.let { path to it } }
        items.groupBy { name(it.second) }.filterValues { it.size > 1 }
            .forEach { (n, dups) -> warnings += "'$n' is in ${dups.joinToString(" and ") { it.first }}" }
        // Items sharing a name are all kept here, keyed by path; in FileIds the later path wins
        // for that name.
        return items.toMap()
    }

    private fun <T> read(path: String, serializer: KSerializer<T>): T? =
        runCatching { JsonCodec.decodeJson(serializer, files.getValue(path).text) }
            .onFailure { unreadable[path] = it.message ?: it.toString() }
            .getOrNull()
}
