/*
 * Checks prefixes only; callers strip them, as ScenarioLookup does with removePrefix.
 */
package app.flow

/** Steps name params as `param::name` and chains as `chain::name`. */
object RefPrefixes {
    fun isParam(ref: String) = ref.startsWith("param::")

    fun isChain(ref: String) = ref.startsWith("chain::")
}
