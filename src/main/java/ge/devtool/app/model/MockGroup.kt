package ge.devtool.app.model

/**
 * A named set of mocks, listed by their ids.
 */
data class MockGroup(
    val id: String,
    val name: String,
    val mockIds: List<String>,
)
