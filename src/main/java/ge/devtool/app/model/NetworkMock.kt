/*
 * Describes a mock rule: method, URL pattern and optional body text to match, then a response and
 * follow-ups that replace it after a given number of calls. withoutResponse resets only the
 * response code, headers, body and follow-ups, keeping matching, tags, stream and rewrite.
 */
package ge.devtool.app.model

/**
 * A network mock rule. A rewrite ([rewrite] names another mock) borrows its response from that
 * mock and keeps none of its own.
 */
data class NetworkMock(
    val id: String,
    val name: String,
    val method: String,
    val urlPattern: String,
    val requestBodyContains: String? = null,
    val kind: String = "http",
    val responseCode: Int = 200,
    val responseHeaders: Map<String, String> = emptyMap(),
    val responseBody: String = "",
    val tags: List<String> = emptyList(),
    val followUps: List<FollowUp> = emptyList(),
    val stream: Boolean = false,
    val rewrite: String? = null,
) {
    /**
     * True for any non-null rewrite.
     */
    val isRewrite: Boolean get() = rewrite != null

    /** The same mock with response code, headers, body and follow-ups back at their defaults. */
    fun withoutResponse(): NetworkMock =
        copy(responseCode = 200, responseHeaders = emptyMap(), responseBody = "", followUps = emptyList())

    /** The response given instead once the mock has been called [afterCalls] times. */
    data class FollowUp(
        val afterCalls: Int,
        val responseCode: Int = 200,
        val responseHeaders: Map<String, String> = emptyMap(),
        val responseBody: String = "",
    )
}
