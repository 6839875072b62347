/*
 * encode fills one path-to-text map. Params go first, each claiming its units path
 * case-insensitively in takenUnits; then comes the project file; then write adds one file per
 * scenario and per chain, tracking the names taken within its own folder. It returns that map
 * together with the name-to-path ids.
 */
package app.flow

/**
 * Writes a profile as project files: `devscenario-project.json` holds the
 * params (without their sources) and the translations; each param's source
 * goes to its `.ds` file under `units`, each scenario to
 * `scenarios/<name>.scenario.json` and each chain to
 * `chains/<name>.chain.json`. A param keeps its file when that is
 * already a free units path.
 */
class ProjectEncoder(private val data: ProfileSpec) {
    fun encode(): ProjectFiles.EncodedProject {
        val files = mutableMapOf<String, String>()
        val takenUnits = mutableSetOf<String>()
        val params = data.params.map { p ->
            val file = p.file.takeIf { ProjectFiles.isProjectPath(it) && ProjectFiles.isDsFile(it) && takenUnits.add(it.lowercase()) }
                ?: "${ProjectFiles.uniqueName("units/" + ProjectFiles.sanitizeFileName(p.name), takenUnits, ".ds")}.ds"
            files[file] = p.source
            p.copy(file = file)
        }
        files["devscenario-project.json"] =
            JsonCodec.encodeJson(ProfileSpec.serializer(), ProfileSpec(params, translations = data.translations))
        val scenarios = write(data.scenarios, "scenarios", ".scenario.json", files, Scenario::name) {
            JsonCodec.encodeJson(Scenario.serializer(), it)
        }
        val chains = write(data.chains, "chains", ".chain.json", files, Chain::name) {
            JsonCodec.encodeJson(Chain.serializer(), it)
        }
        return ProjectFiles.EncodedProject(files, FileIds(scenarios, chains))
    }

    /** Writes each item to its own file; returns name -> path. */
    private fun <T> write(
        items: List<T>,
        folder: String,
        suffix: String,
        files: MutableMap<String, String>,
        name: (T) -> String,
        encode: (T) -> String,
    ): Map<String, String> {
        val taken = mutableSetOf<String>()
        return items.associate { item ->
            val path = "$folder/${ProjectFiles.uniqueName(ProjectFiles.sanitizeFileName(name(item)), taken, suffix)}$suffix"
            files[path] = encode(item)
            // For items with the same name, the returned map keeps the later path.
            name(item) to path
        }
    }
}
