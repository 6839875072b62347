package app.flow

/** Which file holds each scenario and chain: name -> path. */
data class FileIds(
    val scenarios: Map<String, String> = emptyMap(),
    val chains: Map<String, String> = emptyMap(),
)
