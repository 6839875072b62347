/*
 * Round-trips network mocks and groups through the folder codec and the file writer. It also
 * checks how unreadable rule files and removed mocks are handled. Each test uses its own temporary
 * folder.
 */
package ge.devtool.app.e2e.data.storage.folder

import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class MocksFolderCodecTest {
    @TempDir
    lateinit var dir: File

    private val login = NetworkMock(
        "auth/login", "login", "POST", "/api/login", responseCode = 201,
        responseHeaders = mapOf("X-A" to "1"), responseBody = """{"token":"t"}""", tags = listOf("auth"),
        followUps = listOf(NetworkMock.FollowUp(2, 500, responseBody = "<error/>")),
    )
    private val users = NetworkMock("users", "users", "GET", "/api/users", responseBody = "x", rewrite = "auth/login")
    /**
     * mockNames maps the id auth/login to a nested path, so its files sit under mocks/rules/auth.
     */
    private val encoded = MocksFolderCodec.encode(
        listOf(login, users), listOf(MockGroup("g1", "smoke", listOf("auth/login", "users"))),
        mockNames = mapOf("auth/login" to "auth/login"),
    )

    @Test
    fun `mocks and groups come back from the folder`() {
        MocksFolderFiles.write(dir, encoded.files, emptySet())
        val decoded = MocksFolderCodec.decode(MocksFolderFiles.read(dir))
        // users has a rewrite, so its body isn't stored and it returns without a response. The
        // group comes back keyed by its name instead of g1.
        assertEquals(listOf(login, users.withoutResponse()), decoded.mocks)
        assertEquals(listOf(MockGroup("smoke", "smoke", listOf("auth/login", "users"))), decoded.groups)
        assertEquals(emptyList<String>(), decoded.problems)
    }

    @Test
    fun `broken rules, rewrites without body, and deleted rules`() {
        val broken = encoded.files + ("mocks/rules/users.mock.json" to "{broken")
        val decoded = MocksFolderCodec.decode(broken)
        // The broken rule lands in unreadableRules with one problem, and the other mock still
        // decodes.
        assertEquals(setOf("mocks/rules/users.mock.json"), decoded.unreadableRules)
        assertEquals(listOf("auth/login"), decoded.mocks.map { it.id })
        assertEquals(1, decoded.problems.size)

        assertTrue(encoded.files.keys.none { it.startsWith("mocks/rules/users.body") })

        MocksFolderFiles.write(dir, encoded.files, emptySet())
        val onlyUsers = MocksFolderCodec.encode(listOf(users), emptyList()).files
        // Passing the previously written keys lets the writer delete files that are no longer
        // encoded, including the emptied auth folder.
        MocksFolderFiles.write(dir, onlyUsers, encoded.files.keys)
        assertFalse(File(dir, "mocks/rules/auth").exists())
        assertEquals(onlyUsers.keys, MocksFolderFiles.read(dir).keys)
    }
}
