/*
 * Holds the ignored mutation ids as a set, which is empty when none are given.
 */
package app.flow

import kotlinx.serialization.Serializable

/** The mutations left out of mutation runs, by id. */
@Serializable
data class MutationIgnoreList(val ignored: Set<String> = emptySet()) {
    fun isEmpty() = ignored.isEmpty()
}
