package app.flow

/** A named suite: the cases carrying any of its [tags]. */
data class Suite(val name: String, val tags: List<String>)
