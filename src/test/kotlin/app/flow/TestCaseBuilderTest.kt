/*
 * Checks how TestCaseBuilder turns scenarios and chains into runnable cases. Function calls in
 * param sources are inlined, ${...} values are filled from the chosen param profile, and {{...}}
 * keys come from the translation section named by the settings path and key. Step ids join each
 * level's name, its two-digit index and a slug of the label.
 */
package app.flow

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class TestCaseBuilderTest {
    private val texts = TranslationTable(listOf(TranslationTable.Section("texts/en", mapOf("loginButton" to "Login"))))
    private val profile = ProfileSpec(
        params = listOf(
            ParamSpec("auth", "scope(auth)\nfun login(user) {\n    tap(\"{{loginButton}}\")\n    type(\$user)\n}"),
            ParamSpec("signIn", "auth.login(\"\${user}\")", label = "Sign in!"),
        ),
        scenarios = listOf(Scenario("checkout", "Checkout", listOf("signIn"), settingsPath = "texts", settingsKey = "en", titleKey = "t.checkout",
            bindings = listOf(BindingSpec("signIn", "on")))),
        chains = listOf(
            Chain("outer", "Outer", listOf("checkout", "chain::inner"), settingsPath = "texts", settingsKey = "en"),
            Chain("inner", "Inner", listOf("chain::outer", "param::signIn")),
        ),
        translations = listOf(TranslationEntry("t.checkout", "Kasse")),
    )
    /**
     * Profile "qa" supplies user = demo, and the table holds one section, texts/en.
     */
    private val data = TestCaseBuilder.TestData(listOf(ParamProfile("qa", mapOf("user" to "demo"))), "qa", texts)

    @Test
    fun buildsScenarioAndNestedChainRuns() {
        val entries = listOf(TestEntry(FlowKind.SCENARIO, "checkout"), TestEntry(FlowKind.CHAIN, "outer"), TestEntry(FlowKind.CHAIN, "none"))
        val (scenario, chain) = TestCaseBuilder.buildTestCases(profile, entries, data)

        val case = scenario.testCase!!
        assertEquals("Kasse", case.titleTranslation)
        // settingsPath "texts" with settingsKey "en" picks texts/en, so {{loginButton}} becomes
        // Login. "Sign in!" slugs to sign-in at index 00.
        assertEquals(StepEntry(StepSpec("checkout__00__sign-in", "Sign in!", "tap(\"Login\")\ntype(\"demo\")", "Checkout", "signIn"), "checkout[0]:signIn"), case.steps.single())
        // A bound param's command is translated with the scenario's settings too.
        assertEquals("tap(\"Login\")\ntype(\"demo\")", case.bindings.single().step.command)

        val outer = chain.chain!!
        // The scenario nested in outer gets its step id prefixed with outer and outer's index 00.
        assertEquals("outer__00__checkout__00__sign-in", outer.steps[0].testCase!!.steps.single().step.id)
        val inner = outer.steps[1].chain!!
        assertEquals("outer[1]:chain::inner", outer.steps[1].ref)
        // chain::outer is already on the path, so only the param step stays.
        val paramCase = inner.steps.single().testCase!!
        assertEquals("inner[1]:param::signIn", inner.steps.single().ref)
        assertEquals("param::signIn", paramCase.id)
        assertEquals("auth.login(\"\${user}\")", paramCase.groupTitle)
        // The param step keeps its index 01 even though the step before it was dropped. Its
        // command is still translated although inner names no settings.
        assertEquals("outer__01__inner__01__param::signIn__00__sign-in", paramCase.steps.single().step.id)
        assertEquals("tap(\"Login\")\ntype(\"demo\")", paramCase.steps.single().step.command)
    }

    @Test
    fun bindingsAndFailedTemplatesOrArguments() {
        val own = listOf(BindingSpec("a", "1"), BindingSpec("b", "2"))
        // Merging keeps the order of own, lets the later list override by name (b becomes 3) and
        // appends new names (c).
        assertEquals(listOf(BindingSpec("a", "1"), BindingSpec("b", "3"), BindingSpec("c", "4")),
            BindingSpec.merge(own, listOf(BindingSpec("b", "3"), BindingSpec("c", "4"))))

        // Without a dynamic source a failure falls back to the text with its functions resolved.
        val plain = data.copyWith(functions = FunctionScopeCache.resolverFor(profile.params))
        // Here the unknown {{nope}} and ${missing} are left as written.
        assertEquals("go(demo)\n{{nope}}", plain.translate("go(\${user})\n{{nope}}", ExecutionState(), "x"))
        assertEquals("go(\${missing})", plain.translate("go(\${missing})", ExecutionState(), "x"))

        val dynamic = plain.copyWith(dynamic = { name -> if (name == "now") "12:00" else null })
        // now comes from the dynamic source and user from the profile.
        assertEquals("at(12:00, demo)", dynamic.translate("at(\${now}, \${user})", ExecutionState(), "x"))
        assertThrows(IllegalArgumentException::class.java) { dynamic.translate("go(\${missing})", ExecutionState(), "x") }
        assertThrows(IllegalArgumentException::class.java) { dynamic.translate("{{nope}}", ExecutionState(), "x") }
        // Settings the table lacks only fail with a dynamic source.
        val unknown = profile.copy(scenarios = listOf(Scenario("s", settingsPath = "texts", settingsKey = "fr")))
        // texts/fr is missing from the table, yet the one scenario still builds.
        assertEquals(1, TestCaseBuilder.buildTestCases(unknown, listOf(TestEntry(FlowKind.SCENARIO, "s")), data).size)
        assertThrows(IllegalArgumentException::class.java) {
            TestCaseBuilder.buildTestCases(unknown, listOf(TestEntry(FlowKind.SCENARIO, "s")), dynamic)
        }
    }
}
