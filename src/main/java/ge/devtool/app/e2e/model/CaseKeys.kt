package ge.devtool.app.e2e.model

/** A case's identity: the Jira project key, `-T`, and a number, like `PROJ-T123`. */
object CaseKeys {
    /**
     * The project part needs two or more characters, starting with an uppercase letter, so "P-T1"
     * and "proj-T1" are rejected.
     */
    private val keyPattern = Regex("^[A-Z][A-Z0-9_]+-T\\d+$")

    fun isValid(key: String): Boolean = keyPattern.matches(key)

    /** Null when [key] is a valid case key, otherwise a message to show to the user. */
    fun validate(key: String): String? = when {
        isValid(key) -> null
        else -> "\"$key\" is not a case key: use the Jira project key, -T and a number, like PROJ-T123."
    }

    /** The Jira project a valid case key belongs to: everything before the last `-T`. */
    fun projectOf(key: String): String = key.substringBeforeLast("-T")
}
