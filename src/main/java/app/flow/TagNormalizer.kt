/*
 * "  Smoke Test " becomes smoke-test, while "-x" gives null, since a tag must start with a letter
 * or digit.
 */
package app.flow

/**
 * A tag is lower case, its runs of blanks become `-`, and it is made of
 * letters, digits, `_`, `.` and `-`, starting with a letter or digit.
 */
object TagNormalizer {
    private val valid = Regex("""[\p{L}\p{N}][\p{L}\p{N}_.-]*""")

    /** The normalized [tag], or null when it can't be one. */
    fun normalize(tag: String): String? =
        tag.trim().lowercase().replace(Regex("""\s+"""), "-").takeIf(valid::matches)
}
