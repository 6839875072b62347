/*
 * Replaces each `${name}` in a text with a looked-up value, and returns any failure as a Result
 * instead of throwing.
 */
package app.flow

/**
 * `${name}` arguments take the active param profile's value, else the dynamic
 * source's. A name neither knows fails when [resolve] is strict or has a
 * dynamic source, and otherwise stays as written.
 */
object ArgResolver {
    /**
     * Spaces inside the braces are allowed, so `${ user }` captures user.
     */
    private val arg = Regex("""\$\{\s*(\w+)\s*}""")

    fun resolve(
        text: String,
        profiles: List<ParamProfile>,
        active: ParamProfile?,
        translations: TranslationTable?,
        strict: Boolean,
        settings: ExecutionState,
        dynamic: DynamicSource?,
    ): Result<String> = runCatching {
        arg.replace(text) { m ->
            val name = m.groupValues[1]
            // The active profile wins: with active {user=demo} and a dynamic source giving user=x,
            // `${user}` becomes demo.
            active?.values?.get(name) ?: dynamic?.valueOf(name)
                ?: if (strict || dynamic != null) throw IllegalArgumentException("No value for ${m.value}") else m.value
        }
    }
}
