package app.flow

/**
 * A `fun` of the functions unit [unit], called as `owner.name(...)` when it
 * has an [owner] and as `name(...)` otherwise. [body] has its common indent removed.
 */
data class FunctionDeclaration(
    val owner: String?,
    val name: String,
    val params: List<String>,
    val body: List<String>,
    val unit: String,
) {
    /** `owner.name(a, b)`, or `name(a, b)` without an owner. */
    val signature: String
        get() = (owner?.let { "$it." } ?: "") + name + params.joinToString(", ", "(", ")")

    /** `unit: signature`. */
    val displayName: String
        get() = "$unit: $signature"
}
