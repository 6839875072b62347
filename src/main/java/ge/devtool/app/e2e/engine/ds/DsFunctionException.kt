package ge.devtool.app.e2e.engine.ds

/**
 * A functions unit that doesn't parse, or a call that can't be resolved.
 * The message names the unit or the source it concerns.
 */
class DsFunctionException(message: String) : RuntimeException(message)
