/*
 * Indexes the declarations by owner and name and derives the call edges once, at construction,
 * from each body line that parses as a call. Recursion questions are answered by a breadth-first
 * walk over those edges.
 */
package app.flow

/**
 * The declared functions and, computed once from their bodies, which ones each
 * calls. A plain `name(` call in a body of owner X finds X's function first,
 * then an unowned one.
 */
class DependencyGraph(val functions: List<FunctionDeclaration>) {
    /**
     * When two declarations share an owner and name, the later one is kept.
     */
    private val byKey = functions.associateBy { it.owner to it.name }

    /** function -> the functions its body calls. */
    val calls: Map<FunctionDeclaration, List<FunctionDeclaration>> = functions.associateWith { fn ->
        fn.body.mapNotNull(FunctionRunner::parseCall).mapNotNull { find(it.owner, it.name, fn.owner) }
    }

    /** The function a call of `owner.name` (or `name`) means in a body of owner [from]. */
    fun find(owner: String?, name: String, from: String? = null): FunctionDeclaration? =
        if (owner != null) byKey[owner to name]
        else from?.let { byKey[it to name] } ?: byKey[null to name]

    /** True when [fn] reaches itself through the call edges. */
    fun isRecursive(fn: FunctionDeclaration): Boolean {
        val seen = mutableSetOf<FunctionDeclaration>()
        val todo = ArrayDeque(calls[fn].orEmpty())
        while (todo.isNotEmpty()) {
            val next = todo.removeFirst()
            if (next == fn) return true
            // The seen set stops cycles among other functions from looping. For a calling b and b
            // calling a, the walk from a reaches b, then a, and returns true.
            if (seen.add(next)) todo += calls[next].orEmpty()
        }
        return false
    }
}
