/*
 * A LinkedHashSet keeps first-insertion order and drops repeats; snapshot returns a copy of it.
 */
package app.flow

/** The registry of an [ExecutionState]: the settings section names registered, in order. */
class Param {
    private val names = LinkedHashSet<String>()

    fun add(name: String) {
        names += name
    }

    fun putAll(names: Collection<String>) {
        this.names += names
    }

    fun snapshot(): List<String> = names.toList()
}
