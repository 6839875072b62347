package app.flow

/** Gives argument values known only at run time; handed in by the library's caller. */
fun interface DynamicSource {
    /** The value of [name], or null when it has none. */
    fun valueOf(name: String): String?
}
