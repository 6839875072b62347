/*
 * parseFunctions turns one unit's text into declarations, a DependencyGraph is built over them,
 * and resolve rewrites a source line by line. Each call line that names a known function is
 * replaced by that function's body. Its `$param` references are replaced textually by the argument
 * texts, and the result is expanded again and indented by the call's indent. Recursion is rejected
 * both along the current expansion path and whenever the graph shows the function can reach
 * itself. Errors are thrown as DsFunctionException.
 */
package app.flow

import ge.devtool.app.e2e.engine.ds.DsFunctionException

/**
 * Reads functions units (`fun name(a, b) {` ... `}`, with an optional
 * `scope(owner)` line) and inlines the calls of a source: a whole line
 * `name(args)` or `owner.name(args)` becomes the body with each `$a` bound to its argument.
 */
object FunctionRunner {
    /** A call line: its indent, target and argument texts. */
    class Call(val indent: String, val owner: String?, val name: String, val args: List<String>)

    /**
     * The parameter list is optional, so `fun f() {` matches with an empty second group.
     */
    private val funDecl = Regex("""^\s*fun\s+(\w+)\s*\(\s*(\w+(?:\s*,\s*\w+)*)?\s*\)\s*\{\s*$""")
    private val scopeLine = Regex("""^\s*scope\(\s*(\w+)\s*\)\s*$""")
    /**
     * The groups are the indent, the optional owner, the name and everything between the first `(`
     * and the last `)`. For `  auth.login("demo")` they are "  ", auth, login and `"demo"`.
     */
    private val callLine = Regex("""^(\s*)(?:(\w+)\s*\.\s*)?(\w+)\s*\((.*)\)\s*$""")
    private val paramRef = Regex("""\$(\w+)""")
    private val anyFun = Regex("""^\s*fun\s+\w+""", RegexOption.MULTILINE)

    /** Names the runner reads itself; never user functions. */
    fun builtinNames(): Set<String> = setOf("scope")

    fun isFunctionsUnit(source: String): Boolean = anyFun.containsMatchIn(source)

    /** The declarations of [source]; throws naming [unitName] when it doesn't parse. */
    fun parseFunctions(source: String, unitName: String): List<FunctionDeclaration> {
        fun fail(line: Int, why: String): Nothing =
            throw DsFunctionException("'$unitName' doesn't parse: line ${line + 1}: $why")
        val lines = source.lines()
        /**
         * The first scope line anywhere in the unit sets the owner of every function in it,
         * including those declared above it.
         */
        val owner = lines.firstNotNullOfOrNull { scopeLine.find(it)?.groupValues?.get(1) }
        val result = mutableListOf<FunctionDeclaration>()
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            val decl = funDecl.find(line)
            when {
                decl != null -> {
                    val name = decl.groupValues[1]
                    // A body ends at the first later line that is just `}`, so a body can't hold
                    // such a line itself.
                    val end = (i + 1 until lines.size).firstOrNull { lines[it].trim() == "}" }
                        ?: fail(i, "the body of $name is not closed")
                    val params = decl.groupValues[2].split(',').map { it.trim() }.filter { it.isNotEmpty() }
                    val body = lines.subList(i + 1, end)
                    // Drops the smallest indent of the non-blank lines, so body lines indented by
                    // 4 come out flush.
                    val indent = body.filter { it.isNotBlank() }.minOfOrNull { it.length - it.trimStart().length } ?: 0
                    result += FunctionDeclaration(owner, name, params, body.map { it.drop(indent) }, unitName)
                    // Together with the later i++, this moves past the closing brace.
                    i = end
                }
                line.trim().startsWith("fun ") -> fail(i, "malformed declaration '${line.trim()}'")
                // Outside functions, only blank lines, the scope line and `//` comments may
                // appear.
                line.isNotBlank() && !scopeLine.matches(line) && !line.trim().startsWith("//") ->
                    fail(i, "'${line.trim()}' is outside any function")
            }
            i++
        }
        return result
    }

    /** [line] as a call, or null when it isn't one. */
    fun parseCall(line: String): Call? {
        val m = callLine.find(line) ?: return null
        val args = splitArgs(m.groupValues[4]) ?: return null
        return Call(m.groupValues[1], m.groupValues[2].ifEmpty { null }, m.groupValues[3], args)
    }

    /**
     * [source] with its calls of [graph]'s functions inlined; the same instance
     * when it calls none. [name] labels any error.
     */
    fun resolve(source: String, graph: DependencyGraph, name: String?): String {
        val lines = source.split("\n")
        // Calls here are looked up with no calling owner, so an unowned call finds only unowned
        // functions.
        if (lines.none { line -> parseCall(line)?.let { graph.find(it.owner, it.name) } != null }) return source
        return lines.flatMap { expand(it, graph, null, name, emptySet()) }.joinToString("\n")
    }

    private fun expand(
        line: String,
        graph: DependencyGraph,
        from: String?,
        name: String?,
        active: Set<FunctionDeclaration>,
    ): List<String> {
        val call = parseCall(line) ?: return listOf(line)
        val fn = graph.find(call.owner, call.name, from) ?: return listOf(line)
        val who = name?.let { "'$it': " } ?: ""
        if (fn in active || graph.isRecursive(fn)) throw DsFunctionException("$who${fn.signature} calls itself")
        if (call.args.size != fn.params.size) {
            throw DsFunctionException("$who${fn.signature} takes ${fn.params.size} arguments, got ${call.args.size}")
        }
        // Arguments keep their quotes: login("demo") turns `type($user)` into `type("demo")`.
        val values = fn.params.zip(call.args).toMap()
        return fn.body
            .map { body -> paramRef.replace(body) { values[it.groupValues[1]] ?: it.value } }
            .flatMap { expand(it, graph, fn.owner, name, active + fn) }
            .map { if (it.isBlank()) it else call.indent + it }
    }

    /** Splits on commas outside quotes and parentheses; null when unbalanced. */
    private fun splitArgs(text: String): List<String>? {
        if (text.isBlank()) return emptyList()
        val args = mutableListOf<String>()
        val current = StringBuilder()
        var depth = 0
        var quoted = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                // Keeps the backslash and steps past it, so the escaped character is appended next
                // without toggling the quote.
                quoted && c == '\\' && i + 1 < text.length -> current.append(c).also { i++ }
                c == '"' -> quoted = !quoted
                quoted -> {}
                c == '(' -> depth++
                c == ')' -> if (--depth < 0) return null
                c == ',' && depth == 0 -> {
                    args += current.toString().trim()
                    current.clear()
                    i++
                    continue
                }
            }
            current.append(text[i])
            i++
        }
        if (depth != 0 || quoted) return null
        // The last piece is always added. `"x, y", f(1, 2)` splits into `"x, y"` and `f(1, 2)`,
        // and `a,` splits into a and an empty argument.
        return args + current.toString().trim()
    }
}
