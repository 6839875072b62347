package app.flow

import kotlinx.serialization.Serializable

/**
 * One `.mock.json` rule. Bodies live in their own files, named by [bodyFile] beside the rule; a
 * rewrite names its source in [borrowSource] and has no response of its own.
 */
@Serializable
data class RuleFile(
    val urlPattern: String,
    val method: String,
    val requestBodyContains: String? = null,
    val kind: String = "http",
    val responseCode: Int = 200,
    val responseHeaders: Map<String, String> = emptyMap(),
    val bodyFile: String? = null,
    val tags: List<String> = emptyList(),
    val followUps: List<FollowUpStep> = emptyList(),
    val stream: Boolean = false,
    val borrowSource: String? = null,
)
