/*
 * Builds a profile with one functions unit, two step units, a scenario and two chains. It then
 * turns a picked scenario and chain into regression runs and prints them as a JSON bundle plan.
 */
package example

import app.flow.Chain
import app.flow.FlowKind
import app.flow.JsonCodec
import app.flow.ParamSpec
import app.flow.ProfileSpec
import app.flow.RegressionBundleExecutionPlan
import app.flow.Scenario
import app.flow.TestCaseBuilder
import app.flow.TestEntry

/** Builds the runs of a small profile and prints them as a regression bundle plan. */
fun main() {
    // The "auth" unit declares login under scope auth, so the signIn unit's line
    // auth.login("demo") names it. The other two units are plain one-line sources.
    val profile = ProfileSpec(
        params = listOf(
            ParamSpec("auth", "scope(auth)\nfun login(user) {\n    tap(\"Login\")\n    type(\$user)\n}", "units/auth.ds"),
            ParamSpec("open", "launch(\"shop\")", "units/open.ds", label = "Open the app"),
            ParamSpec("signIn", "auth.login(\"demo\")", "units/signIn.ds", label = "Sign in"),
        ),
        scenarios = listOf(Scenario("checkout", "Checkout", listOf("open", "signIn"))),
        chains = listOf(
            Chain("smoke", "Smoke", listOf("checkout")),
            Chain("nightly", "Nightly", listOf("chain::smoke", "checkout")),
        ),
    )
    // nightly names smoke through the chain:: prefix, so smoke is reached only as part of nightly.
    val entries = listOf(TestEntry(FlowKind.SCENARIO, "checkout"), TestEntry(FlowKind.CHAIN, "nightly"))
    val runs = TestCaseBuilder.buildTestCases(profile, entries, TestCaseBuilder.TestData())
    print(JsonCodec.encodeJson(RegressionBundleExecutionPlan.serializer(), RegressionBundleExecutionPlan(runs = runs)))
}
