package app.flow

/** A named set of argument values, see [ArgResolver]. */
data class ParamProfile(val id: String, val values: Map<String, String> = emptyMap())
