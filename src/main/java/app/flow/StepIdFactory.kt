/*
 * create("p-", "checkout", 3, "open") gives p-checkout__b03__open; an index of 100 or more keeps
 * all its digits.
 */
package app.flow

/** Ids of bound steps: `<prefix><scenario>__b<index, two digits>__<param>`. */
object StepIdFactory {
    fun create(prefix: String, scenarioName: String, index: Int, paramName: String) =
        "$prefix${scenarioName}__b${index.toString().padStart(2, '0')}__$paramName"
}
