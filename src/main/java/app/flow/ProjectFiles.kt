package app.flow

import java.io.File

/**
 * Path conventions for the project folder: known file names, sanitization,
 * collision-safe naming, and the entry points to the project encoder and
 * decoder.
 */
object ProjectFiles {

    /** Every wrapper/dashboard file: recognized when encountered. */
    private val KNOWN_PROJECT_FILES = setOf(
        "devscenario-project.json", "crux-project.json", "regression.json", "suites.json",
        "run-presets.json", "tags.json"
    )

    private val INVALID_CHARS = Regex("""[/\\:*?"<>|\u0000-\u001F]""")
    private val RESERVED_NAMES = Regex("""(?i)^(con|prn|aux|nul|com[1-9]|lpt[1-9])(\..*)?$""")

    /** Which project file name [dir] uses: the legacy name only when it alone
     *  is present, the canonical one otherwise. */
    fun preferredProjectFile(dir: File): String = when {
        // The canonical name is checked first, so when both files exist the canonical one wins.
        File(dir, "devscenario-project.json").isFile -> "devscenario-project.json"
        File(dir, "crux-project.json").isFile -> "crux-project.json"
        else -> "devscenario-project.json"
    }

    /** True when [dir] already holds a project file. */
    fun hasProjectFile(dir: File): Boolean =
        File(dir, "devscenario-project.json").isFile || File(dir, "crux-project.json").isFile

    fun isDsFile(name: String): Boolean = name.endsWith(".ds")

    /** `units/device/login.ds` -> `login` */
    fun scenarioNameOf(path: String): String =
        path.substringAfterLast('/').removeSuffix(".ds")

    fun encodeProject(data: ProfileSpec): EncodedProject = ProjectEncoder(data).encode()

    fun decodeProject(
        files: Map<String, SourceFile>,
        ids: FileIds,
        locale: () -> String,
    ): DecodedProject = ProjectDecoder(files, ids, locale).decode()

    /** True when [path] belongs to a dashboard-managed structure rather than
     *  a scenario file. */
    fun isProjectPath(path: String): Boolean {
        if (path in KNOWN_PROJECT_FILES) return true
        val segments = path.split('/')
        // Example: "units/b.ds" matches on its first segment, "units".
        if (segments.size < 2) return false
        return when (segments[0]) {
            "units" -> isDsFile(path)
            "scenarios" -> path.endsWith(".scenario.json")
            "chains" -> path.endsWith(".chain.json")
            else -> false
        }
    }

    fun sanitizeFileName(name: String): String {
        // Leading dots are stripped so the result never becomes a hidden dot-file.
        var s = INVALID_CHARS.replace(name, "_").trim().trimStart('.')
        s = s.trimEnd('.', ' ')
        // Cutting to 120 characters can leave a trailing dot or space again, so trim once more.
        if (s.length > 120) s = s.take(120).trimEnd('.', ' ')
        if (s.isEmpty()) s = "untitled"
        // Reserved device names match case-insensitively, with or without an extension, and get
        // "_" after the base name, before any extension.
        if (RESERVED_NAMES.matches(s)) s = RESERVED_NAMES.replace(s, "$1_$2")
        return s
    }

    /** "Login", "Login (2)", "Login (3)" — case-insensitive against [taken]. */
    fun uniqueName(base: String, taken: MutableSet<String>, suffix: String = ""): String {
        var n = base
        var i = 2
        // The check and the reservation are one step, because add puts the chosen lowercased name
        // into taken. With "login" taken, base "Login" returns "Login (2)". The suffix only takes
        // part in the check and is not returned.
        while (!taken.add((n + suffix).lowercase())) n = "$base ($i)".also { i++ }
        return n
    }

    /** One file read from the project folder. */
    data class SourceFile(val text: String, val modifiedAt: Long)

    /** Result of reading a project folder. */
    data class DecodedProject(
        val data: ProfileSpec,
        val ids: FileIds,
        /** Files that exist but failed to read/parse: path -> problem. */
        val unreadable: Map<String, String>,
        val warnings: List<String>,
    )

    /**
     * The encoder's output: the files (path -> content) and the id map needed
     * to record what was written.
     */
    data class EncodedProject(val files: Map<String, String>, val ids: FileIds)
}
