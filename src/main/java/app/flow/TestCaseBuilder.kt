/*
 * Turns the scenarios and chains named by a list of entries into regression runs. buildTestCases
 * indexes the profile's scenarios, chains and translations by name, then maps each entry to a
 * RegressionRun and drops entries that match nothing. Scenario entries go straight to buildCase.
 * Chain entries go to ChainBuilder, which walks nested chains recursively and calls buildCase for
 * each scenario step, carrying a step-id prefix, the visited chain names and the merged bindings
 * down the tree. Every step command passes through TestData.translate, using settings from
 * resolveSettings.
 */
package app.flow

object TestCaseBuilder {

    fun buildTestCases(
        profile: ProfileSpec,
        entries: List<TestEntry>,
        data: TestData,
    ): List<RegressionRun> {
        // The function resolver is derived from profile.params once, and every translate call in
        // this build uses it through d.
        val d = data.copyWith(functions = FunctionScopeCache.resolverFor(profile.params))
        // Duplicate scenario or chain names collapse to the last one, since associateBy keeps the
        // last element per key.
        val scenarios = profile.scenarios.associateBy { it.name }
        val chains = profile.chains.associateBy { it.name }
        // If two translations share a key, associate keeps the later value.
        val translations = profile.translations.associate { it.key to it.value }
        // mapNotNull drops entries whose name is absent from the matching map, so the result can
        // be shorter than entries.
        return entries.mapNotNull { entry ->
            when (entry.kind) {
                // A scenario run resolves its own settings and uses an empty scope prefix, so its
                // step ids begin with the scenario name.
                FlowKind.SCENARIO -> scenarios[entry.name]?.let { scenario ->
                    RegressionRun(
                        FlowKind.SCENARIO,
                        scenario.name,
                        scenario.title,
                        scenario.labels.toList(),
                        testCase = buildCase(
                            scenario,
                            profile.params,
                            d,
                            Scope("", d.resolveSettings(scenario.settingsPath, scenario.settingsKey), translations = translations),
                        ),
                    )
                }

                // All steps of a chain, nested chains included, share the settings resolved from
                // the top chain's path and key. The walk starts with no prefix, no seen names and
                // no inherited bindings.
                FlowKind.CHAIN -> chains[entry.name]?.let { chain ->
                    RegressionRun(
                        FlowKind.CHAIN,
                        chain.name,
                        chain.title,
                        chain.steps.toList(),
                        chain = ChainBuilder(
                            scenarios,
                            chains,
                            profile.params,
                            d,
                            d.resolveSettings(chain.settingsPath, chain.settingsKey),
                            translations,
                        ).buildChain(chain, "", emptySet(), emptyList()),
                    )
                }
            }
        }
    }

    /**
     * Carries what translate needs. When dynamic is non-null, resolution failures throw instead of
     * falling back.
     */
    data class TestData(
        val paramProfiles: List<ParamProfile> = emptyList(),
        val activeParamProfileId: String? = null,
        val translations: TranslationTable? = null,
        val dynamic: DynamicSource? = null,
        val functions: FunctionScopeCache = FunctionScopeCache.EMPTY,
    ) {

        fun copyWith(
            paramProfiles: List<ParamProfile> = this.paramProfiles,
            activeParamProfileId: String? = this.activeParamProfileId,
            translations: TranslationTable? = this.translations,
            dynamic: DynamicSource? = this.dynamic,
            functions: FunctionScopeCache = this.functions,
        ) = TestData(paramProfiles, activeParamProfileId, translations, dynamic, functions)

        /**
         * Puts the resolved template's name into a fresh ExecutionState's registry. On a failure
         * without a dynamic source, the state comes back with an empty registry.
         */
        fun resolveSettings(path: String, key: String): ExecutionState {
            val settings = ExecutionState()
            val resolved = TemplateResolver.resolve(translations, path, key)
            // Failures only propagate when a dynamic source is present.
            (if (dynamic != null) resolved.getOrThrow() else resolved.getOrNull())?.let { settings.registry.add(it.name) }
            return settings
        }

        /**
         * Resolves a step source in three passes: function calls, then templates against the
         * settings registry, then arguments against the active param profile. Without a dynamic
         * source, a failure in either later pass returns the function-resolved text and discards
         * any templating already done.
         */
        fun translate(value: String, settings: ExecutionState, label: String): String {
            val withFunctions = functions.resolveCalls(value, label)
            // A missing or unmatched active profile id yields null instead of failing.
            val activeProfile = activeParamProfileId?.let { id -> paramProfiles.firstOrNull { it.id == id } }
            val templated = TemplateResolver.resolve(withFunctions, translations, settings.registry)
                .let { if (dynamic != null) it.getOrThrow() else it.getOrElse { withFunctions } }
            val resolved = ArgResolver.resolve(templated, paramProfiles, activeProfile, translations, strict = false, settings = settings, dynamic = dynamic)
            return if (dynamic != null) resolved.getOrThrow() else resolved.getOrElse { withFunctions }
        }
    }

    /**
     * Context passed into buildCase: name is the step-id prefix, and bindings are inherited from
     * enclosing chains.
     */
    class Scope(
        val name: String,
        val settings: ExecutionState,
        val bindings: List<BindingSpec> = emptyList(),
        val translations: Map<String, String> = emptyMap(),
    )

    /**
     * Each resolved param becomes a step whose id is prefix, scenario name, two-digit index and
     * slug. For example, prefix "", scenario "login", index 3 and label "Enter PIN" give
     * "login__03__enter-pin".
     */
    private fun buildCase(scenario: Scenario, params: List<ParamSpec>, data: TestData, scope: Scope): TestCaseDef {
        val steps = scenario.resolveParams(params).mapIndexed { i, p ->
            StepEntry(
                StepSpec(
                    id = "${scope.name}${scenario.name}__${padIndex(i)}__${toSlug(p.label)}",
                    label = p.label,
                    command = data.translate(p.source, scope.settings, p.label),
                    scenarioLabel = scenario.title,
                    scenarioBackRef = p.name,
                ),
                scenario.ref(i, p.name),
            )
        }
        /**
         * Only names starting with flow:: or accepted by RefPrefixes.isParam use a single param
         * for the title. singleOrNull gives null when there are zero params or several.
         */
        val singleParam = if (scenario.name.startsWith("flow::") || RefPrefixes.isParam(scenario.name)) {
            scenario.resolveParams(params).singleOrNull()
        } else null
        /**
         * An explicit group wins. Otherwise the title is the single param's trimmed text, and
         * blank text means no title.
         */
        val title = scenario.group ?: singleParam?.let { ValueSource.of(it.source).text?.trim()?.takeIf(String::isNotEmpty) }
        /**
         * The key is looked up only in the scope's translation map, and a missing key leaves the
         * translation null.
         */
        val translation = (scenario.titleKey ?: singleParam?.key)?.let { scope.translations[it] }
        return TestCaseDef(
            id = scenario.name,
            name = scenario.title,
            enabled = scenario.enabled,
            steps,
            bindings = buildParamBindings(scenario, BindingSpec.merge(scenario.bindings, scope.bindings), params, data, scope.name, scope.settings),
            groupTitle = title,
            titleTranslation = translation,
        )
    }

    /**
     * A binding naming no param is dropped, but its index still counts. Step ids can therefore
     * skip numbers.
     */
    private fun buildParamBindings(
        scenario: Scenario,
        bindings: List<BindingSpec>,
        params: List<ParamSpec>,
        data: TestData,
        prefix: String,
        settings: ExecutionState,
    ): List<BoundStep> = bindings.mapIndexedNotNull { i, binding ->
        val p = params.firstOrNull { it.name == binding.name } ?: return@mapIndexedNotNull null
        BoundStep(
            StepSpec(
                id = StepIdFactory.create(prefix, scenario.name, i, p.name),
                label = p.label,
                command = data.translate(p.source, settings, p.label),
                scenarioLabel = scenario.title,
                scenarioBackRef = p.name,
            ),
            binding.value,
        )
    }

    /**
     * Holds what stays fixed during one chain walk, so buildChain threads only the prefix, seen
     * names and bindings through recursion.
     */
    private class ChainBuilder(
        private val scenarios: Map<String, Scenario>,
        private val chains: Map<String, Chain>,
        private val params: List<ParamSpec>,
        private val testData: TestData,
        private val settings: ExecutionState,
        private val translations: Map<String, String>,
    ) {

        /**
         * Example: in chain "a", a sub-chain "b" at step 1 is built with prefix "a__01__" and seen
         * {a}. The steps of b then extend the prefix to "a__01__b__00__" and so on.
         */
        fun buildChain(chain: Chain, prefix: String, seen: Set<String>, bindings: List<BindingSpec>): ChainDef {
            val nextSeen = seen + chain.name
            // The chain's own bindings come first and the inherited ones second, the same argument
            // order buildCase uses for scenario and scope bindings.
            val nextBindings = BindingSpec.merge(chain.bindings, bindings)
            val steps = chain.steps.mapIndexedNotNull { i, ref ->
                val stepRef = chain.ref(i, ref)
                val nextPrefix = "$prefix${chain.name}__${TestCaseBuilder.padIndex(i)}__"
                when {
                    // The ref is resolved after stripping "chain::", and an unknown chain name
                    // drops the step.
                    RefPrefixes.isChain(ref) -> {
                        // Chains already on the current path are skipped to avoid cycles.
                        val sub = chains[ref.removePrefix("chain::")]?.takeIf { it.name !in nextSeen }
                        sub?.let { ChainEntry(stepRef, chain = buildChain(it, nextPrefix, nextSeen, nextBindings)) }
                    }

                    else -> {
                        // Any other ref is looked up as a scenario, with the chain's own functions
                        // available by name. No match drops the step.
                        val scenario = ScenarioLookup.find(ref, params, scenarios.values.toList()) { name ->
                            findFunction(chain, name)
                        }
                        scenario?.let {
                            ChainEntry(
                                stepRef,
                                testCase = TestCaseBuilder.buildCase(it, params, testData, Scope(nextPrefix, settings, nextBindings, translations)),
                            )
                        }
                    }
                }
            }
            return ChainDef(chain.name, chain.title, steps)
        }

        private fun findFunction(chain: Chain, name: String): FunctionSpec? = chain.functions[name]
    }

    /**
     * Pads to at least two digits: 3 becomes "03", while 12 and 123 stay as they are.
     */
    private fun padIndex(i: Int) = i.toString().padStart(2, '0')

    /**
     * Lowercases, turns each run of characters outside a-z0-9 into one dash and trims edge dashes.
     * A label with no such letters or digits, such as "!!", becomes "flow".
     */
    private fun toSlug(s: String): String =
        s.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifBlank { "flow" }
}
