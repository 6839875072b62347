package app.flow

/** One line of a source: the ranges inside raw strings and plain string literals, and whether it starts inside a raw string. */
data class SourceLine(
    val rawStrings: List<IntRange>,
    val stringLiterals: List<IntRange>,
    val opensInRaw: Boolean,
)
