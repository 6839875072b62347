/*
 * of("param::open").text is null and of("hello").text is hello; the private constructor leaves of
 * as the only way in.
 */
package app.flow

/** A value is plain [text], or a `param::` / `chain::` ref, which has no text of its own. */
class ValueSource private constructor(val text: String?) {
    companion object {
        fun of(value: String) = ValueSource(value.takeUnless { RefPrefixes.isParam(it) || RefPrefixes.isChain(it) })
    }
}
