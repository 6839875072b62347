package app.flow

import kotlinx.serialization.Serializable

/**
 * A follow-up response of a rule; its body, if any, is the file named by [bodyFile] beside the rule.
 */
@Serializable
data class FollowUpStep(
    val afterCalls: Int,
    val responseCode: Int = 200,
    val responseHeaders: Map<String, String> = emptyMap(),
    val bodyFile: String? = null,
)
