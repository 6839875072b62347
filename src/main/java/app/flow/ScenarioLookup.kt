/*
 * Resolves a chain step ref to a scenario, trying three sources in order.
 */
package app.flow

/**
 * What a chain step runs: the scenario of that name; else, for a `param::`
 * ref, a one-param scenario named by the ref; else a one-param `flow::`
 * scenario for a chain function of that name. Null when nothing matches.
 */
object ScenarioLookup {
    fun find(
        ref: String,
        params: List<ParamSpec>,
        scenarios: List<Scenario>,
        findFunction: (String) -> FunctionSpec?,
    ): Scenario? {
        // An exact scenario name wins, even for a ref that starts with param::.
        scenarios.firstOrNull { it.name == ref }?.let { return it }
        if (RefPrefixes.isParam(ref)) {
            val param = params.firstOrNull { it.name == ref.removePrefix("param::") } ?: return null
            // param::open with the label "Open the app" gives a scenario named param::open with
            // that title and the single step open.
            return Scenario(ref, param.label, listOf(param.name))
        }
        return findFunction(ref)?.let { Scenario("flow::$ref", ref, listOf(it.param)) }
    }
}
