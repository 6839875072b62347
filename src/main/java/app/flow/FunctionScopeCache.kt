/*
 * Resolves `call`s in function sources against the functions units a supplier returns, and rejects
 * sources that call into units that failed to build. currentState asks the supplier for the units
 * and reuses the cached ScopeState only when it gets back the identical List. Otherwise buildState
 * parses every functions unit, records parse failures and duplicate declarations as errors paired
 * with call patterns, and builds a DependencyGraph from the functions that remain. resolveCalls
 * checks the source against those patterns, passes it to FunctionRunner.resolve, and checks the
 * result again when resolution returned a different String.
 */
package app.flow

import ge.devtool.app.e2e.engine.ds.DsFunctionException

/**
 * Resolves `call`s in function sources against the functions units that
 * [unitSupplier] returns.
 *
 * The units are parsed once per supplied List and the result is reused while
 * the supplier keeps returning that same List.
 */
class FunctionScopeCache(
    private val unitSupplier: () -> List<ParamSpec>,
) {
    /**
     * The parsed state for one units List. [errors] lists what went wrong while
     * building it; [errorPatterns] pairs a pattern for calls into the affected
     * functions with the error reported for such a call.
     */
    private class ScopeState(
        val units: List<ParamSpec>,
        val graph: DependencyGraph,
        val errors: List<String>,
        val errorPatterns: List<Pair<Regex, String>>,
    )

    // Read and written without a lock; a racing read at worst builds the state twice.
    @Volatile
    private var cachedState: ScopeState? = null

    /** [unit] with its source's `call`s resolved. Names the unit in any error. */
    fun resolveUnit(unit: ParamSpec): ParamSpec =
        unit.copy(source = resolveCalls(unit.source, unit.name))

    /**
     * Each unit is resolved on its own, so the supplier is asked once per unit, and a supplier
     * that returns a new List each time rebuilds the state for every unit.
     */
    fun resolveAll(units: List<ParamSpec>): List<ParamSpec> = units.map(::resolveUnit)

    /**
     * Resolves `call`s in [source] against the current units. [name] only
     * labels any error.
     */
    fun resolveCalls(source: String, name: String?): String {
        val state = currentState()
        // Checking first reports a call into a broken unit with that unit's recorded error, before
        // resolve sees a graph that lacks the unit's functions.
        checkReads(state, source, name)
        val resolved = try {
            FunctionRunner.resolve(source, state.graph, name)
        } catch (e: DsFunctionException) {
            // With no build errors the original exception propagates unchanged. Otherwise a new
            // one carries its message followed by every build error, e.g. "msg (x; y)".
            if (state.errors.isEmpty()) throw e
            // Append the errors found while building the state.
            throw DsFunctionException(e.message + " (" + state.errors.joinToString("; ") + ")")
        }
        // The resolved source can contain calls the original didn't; check it too.
        if (resolved !== source) checkReads(state, resolved, name)
        return resolved
    }

    /**
     * Throws when [source] matches one of the state's error patterns, reporting
     * the error paired with the first match.
     */
    private fun checkReads(state: ScopeState, source: String, name: String?) {
        // Patterns are tried in the order buildState added them, parse failures before duplicates,
        // so the first match decides which error is reported.
        val bad = state.errorPatterns.firstOrNull { it.first.containsMatchIn(source) } ?: return
        // With the name "login" the message begins "'login' calls a function…"; with no name it
        // begins "Calls a function…".
        val who = name?.let { "'$it' calls" } ?: "Calls"
        throw DsFunctionException("$who a function of a functions unit that doesn't read: ${bad.second}")
    }

    /**
     * Reuse depends only on reference identity. An equal but new List forces a rebuild, while the
     * same List mutated in place keeps the old state.
     */
    private fun currentState(): ScopeState {
        val units = unitSupplier()
        cachedState?.let { if (it.units === units) return it }
        return buildState(units).also { cachedState = it }
    }

    companion object {
        /**
         * Captures the identifier of a line starting with scope(name), allowing spaces inside the
         * parentheses; MULTILINE lets ^ match at each line start.
         */
        private val scopeRegex = Regex("""^\s*scope\(\s*(\w+)\s*\)""", RegexOption.MULTILINE)
        /**
         * Captures the name after `fun` at the start of any line.
         */
        private val funRegex = Regex("""^\s*fun\s+(\w+)""", RegexOption.MULTILINE)

        /** A cache over no units. */
        val EMPTY = FunctionScopeCache(unitSupplier = ::emptyUnits)

        private fun emptyUnits(): List<ParamSpec> = emptyList()

        /** First capture group of [result]. */
        private fun groupName(result: MatchResult): String = result.groupValues[1]

        /**
         * Built-in names are left out so that a broken unit's pattern doesn't match ordinary calls
         * to built-ins.
         */
        private fun isNotBuiltin(name: String): Boolean = name !in FunctionRunner.builtinNames()

        // Matches a line starting with a call of [name], qualified with [owner]
        // when one is given.
        private fun callPattern(owner: String?, name: String): Regex {
            // Owner and name are escaped so metacharacters match literally; owner "Db" and name
            // "get" match a line like "  Db . get(", and with no owner just "get(" at a line
            // start.
            val prefix = owner?.let { "${Regex.escape(it)}\\s*\\.\\s*" } ?: ""
            return Regex("""(?m)^\s*${prefix}${Regex.escape(name)}\s*\(""")
        }

        // Matches calls into the functions of [source]: any member of its `scope`,
        // or else any of its non-built-in `fun`s. Null when there are none.
        private fun usagePattern(source: String): Regex? {
            // Only the first scope declaration counts, and when there is one the unit's `fun`
            // names are ignored.
            val scope = scopeRegex.find(source)
            return if (scope != null) {
                // Any method call on the scope name matches, e.g. scope(util) flags a line
                // starting util.load(.
                Regex("""(?m)^\s*${Regex.escape(groupName(scope))}\s*\.\s*\w+\s*\(""")
            } else {
                val names = funRegex.findAll(source)
                    .map(::groupName)
                    .filter(::isNotBuiltin)
                    .map(Regex.Companion::escape)
                    .toList()
                // Names are alternated, e.g. funs helper and load give ^\s*(helper|load)\s*\(; a
                // unit with only built-in funs, or none, gets no pattern, so calls into it aren't
                // rejected up front.
                if (names.isEmpty()) null else Regex("""(?m)^\s*(${names.joinToString("|")})\s*\(""")
            }
        }

        /**
         * The functions units by label: the unit's name, with its file appended
         * when several units share that name.
         */
        private fun uniqueUnitsByName(units: List<ParamSpec>): Map<String, ParamSpec> {
            // Units that FunctionRunner doesn't treat as functions units get no label.
            val runnable = units.filter { FunctionRunner.isFunctionsUnit(it.source) }
            // Counting happens before labelling, so when two units share a name both get their
            // file appended, not only the second.
            val counts = runnable.groupingBy { it.name }.eachCount()
            val byLabel = mutableMapOf<String, ParamSpec>()
            for (unit in runnable) {
                val base = if (counts.getValue(unit.name) > 1) "${unit.name} [${unit.file}]" else unit.name
                // Keep appending the file until the label is unique.
                var label = base
                // This handles units that share both name and file: two units "a" in f.kt become
                // "a [f.kt]" and "a [f.kt] [f.kt]".
                while (label in byLabel) label += " [${unit.file}]"
                byLabel[label] = unit
            }
            return byLabel
        }

        /** unit label -> source. */
        fun sourcesByName(units: List<ParamSpec>): Map<String, String> =
            uniqueUnitsByName(units).mapValues { it.value.source }

        /** unit label -> file. */
        fun outputsByName(units: List<ParamSpec>): Map<String, String> =
            uniqueUnitsByName(units).mapValues { it.value.file }

        /** A [FunctionScopeCache] over the fixed [units]. */
        fun resolverFor(units: List<ParamSpec>): FunctionScopeCache =
            FunctionScopeCache(unitSupplier = { units })

        /**
         * Parses every functions unit in [units]. Units that fail to parse and
         * functions declared more than once are recorded as errors, and the
         * duplicated functions are left out of the graph.
         */
        private fun buildState(units: List<ParamSpec>): ScopeState {
            val errors = mutableListOf<String>()
            val patterns = mutableListOf<Pair<Regex, String>>()
            val fns = units.filter { FunctionRunner.isFunctionsUnit(it.source) }
                .flatMap { u ->
                    try {
                        // A unit that throws while parsing contributes no functions to the graph;
                        // its error and usage pattern take their place.
                        FunctionRunner.parseFunctions(u.source, u.name)
                    } catch (e: Throwable) {
                        val error = "functions unit ${e.message}"
                        errors += error
                        // Without a usage pattern, the error reaches callers only through the
                        // message that resolveCalls appends.
                        usagePattern(u.source)?.let { patterns += it to error }
                        emptyList()
                    }
                }

            // Functions declared more than once under the same owner and name.
            val dups = fns.groupBy { it.owner to it.name }.values.filter { it.size > 1 }
            for (group in dups) {
                // The first declaration's signature labels the error, and every declaration in the
                // group is listed, joined by " and ".
                val label = group.first().signature
                val decls = group.joinToString(" and ") { describe(it) }
                val error = "$label is declared in $decls"
                errors += error
                patterns += callPattern(group.first().owner, group.first().name) to error
            }
            // Every declaration of a duplicated owner and name is dropped, not just the extras, so
            // no call resolves to one of them.
            val conflicting = dups.map { it.first().owner to it.first().name }.toSet()
            return ScopeState(
                units,
                DependencyGraph(fns.filterNot { it.owner to it.name in conflicting }),
                errors,
                patterns,
            )
        }

        /** The quoted display name of [fn]. */
        private fun describe(fn: FunctionDeclaration): String =
            "'${fn.displayName}'"
    }
}
