/*
 * Data model of a profile as stored in project files; titles and labels default to the name.
 * ParamSpec's source is @Transient, so it never reaches the JSON: ProjectEncoder writes it to the
 * param's own file and ProjectDecoder puts it back. Scenarios and chains name params, scenarios
 * and other chains by string. Their ref builds `name[i]:step` strings, such as checkout[1]:signIn.
 */
package app.flow

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A profile: its functions units and other params, scenarios, chains and the
 * title translations of the dashboard.
 */
@Serializable
data class ProfileSpec(
    val params: List<ParamSpec> = emptyList(),
    val scenarios: List<Scenario> = emptyList(),
    val chains: List<Chain> = emptyList(),
    val translations: List<TranslationEntry> = emptyList(),
)

/**
 * One param, a `.ds` unit: its [source] lives in its own [file], so the
 * project file holds everything else.
 */
@Serializable
data class ParamSpec(
    val name: String,
    @Transient val source: String = "",
    val file: String = "",
    val label: String = name,
    val key: String? = null,
)

/**
 * A translation key with its text.
 */
@Serializable
data class TranslationEntry(val key: String, val value: String)

/** A named value a param is run with, see [merge]. */
@Serializable
data class BindingSpec(val name: String, val value: String) {
    companion object {
        /** [inherited] replace [own] bindings of the same name; own ones come first, in order. */
        fun merge(own: List<BindingSpec>, inherited: List<BindingSpec>): List<BindingSpec> {
            // When inherited repeats a name, the last of them is the one that replaces an own
            // binding.
            val byName = inherited.associateBy { it.name }
            // Own [a=1, b=2] with inherited [b=3, c=4] gives [a=1, b=3, c=4].
            return own.map { byName[it.name] ?: it } + inherited.filter { b -> own.none { it.name == b.name } }
        }
    }
}

/** A scenario runs its [params], by name, as its steps. */
@Serializable
data class Scenario(
    val name: String,
    val title: String = name,
    val params: List<String> = emptyList(),
    val labels: List<String> = emptyList(),
    val settingsPath: String = "",
    val settingsKey: String = "",
    val group: String? = null,
    val titleKey: String? = null,
    val enabled: Boolean = true,
    val bindings: List<BindingSpec> = emptyList(),
) {
    /** The params this scenario names, in its order; unknown names are left out. */
    fun resolveParams(params: List<ParamSpec>): List<ParamSpec> =
        this.params.mapNotNull { name -> params.firstOrNull { it.name == name } }

    /** Where step [i], running [name], stands: `scenario[i]:name`. */
    fun ref(i: Int, name: String) = "${this.name}[$i]:$name"
}

/** A function of a chain: a chain step that names it runs [param]. */
@Serializable
data class FunctionSpec(val param: String)

/**
 * A chain runs its [steps] in order: scenario names, `param::` refs, `chain::`
 * refs to other chains, and names of its own [functions].
 */
@Serializable
data class Chain(
    val name: String,
    val title: String = name,
    val steps: List<String> = emptyList(),
    val settingsPath: String = "",
    val settingsKey: String = "",
    val bindings: List<BindingSpec> = emptyList(),
    val functions: Map<String, FunctionSpec> = emptyMap(),
) {
    /** Where step [i], [ref], stands: `chain[i]:ref`. */
    fun ref(i: Int, ref: String) = "$name[$i]:$ref"
}
