/*
 * Checks the mapping between a project profile and its folder of files. Encoding names files from
 * sanitised param and scenario names, and decoding reads them back through the id table. Broken or
 * stray files are set aside instead of failing the whole read.
 */
package app.flow

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ProjectFilesTest {
    private val profile = ProfileSpec(
        params = listOf(
            ParamSpec("login", "tap(\"Login\")", "units/device/login.ds", label = "Log in", key = "t.login"),
            ParamSpec("login", "tap(\"Other\")", "units/login.ds"),
            ParamSpec("Back/Out", "back()"),
        ),
        scenarios = listOf(Scenario("b", params = listOf("login")), Scenario("a:1", "A", enabled = false)),
        chains = listOf(Chain("all", steps = listOf("b", "chain::more"), functions = mapOf("f" to FunctionSpec("login")))),
        translations = listOf(TranslationEntry("t.login", "Anmelden")),
    )

    /**
     * Wraps each text as a SourceFile and decodes with a language lambda that always answers "en".
     */
    private fun read(files: Map<String, String>, ids: FileIds) =
        ProjectFiles.decodeProject(files.mapValues { ProjectFiles.SourceFile(it.value, 0) }, ids) { "en" }

    @Test
    fun encodesAndDecodesAProfile() {
        val encoded = ProjectFiles.encodeProject(profile)
        // A param without a file gets one from its sanitised name, so "Back/Out" gives
        // units/Back_Out.ds, and the decoded param carries that path.
        assertEquals("back()", encoded.files["units/Back_Out.ds"])
        assertEquals("scenarios/a_1.scenario.json", encoded.ids.scenarios["a:1"])
        val decoded = read(encoded.files, encoded.ids)
        assertEquals(profile.copy(params = profile.params.map { it.copy(file = it.file.ifEmpty { "units/Back_Out.ds" }) }), decoded.data)
        assertEquals(encoded.ids, decoded.ids)
        assertEquals(emptyMap<String, String>(), decoded.unreadable)
        assertEquals(emptyList<String>(), decoded.warnings)
    }

    @Test
    fun brokenScenarioFileIsUnreadableAndTheRestIsRead() {
        val encoded = ProjectFiles.encodeProject(profile)
        val files = encoded.files + ("scenarios/b.scenario.json" to "{ not json") + ("units/stray.ds" to "x()")
        val decoded = read(files, encoded.ids)
        // Only the unparsable scenario is unreadable; the other scenario and the chains still
        // load, and a unit that no param owns becomes a warning.
        assertEquals(setOf("scenarios/b.scenario.json"), decoded.unreadable.keys)
        assertEquals(listOf("a:1"), decoded.data.scenarios.map { it.name })
        assertEquals(profile.chains, decoded.data.chains)
        assertEquals(listOf("units/stray.ds is not a param of the project file"), decoded.warnings)
    }

    @Test
    fun pathRules(@TempDir dir: File) {
        assertTrue(ProjectFiles.isProjectPath("suites.json"))
        assertTrue(ProjectFiles.isProjectPath("units/device/login.ds"))
        assertTrue(ProjectFiles.isProjectPath("units/b.ds"))
        // Paths count only from the project root, and chain files need the .chain.json suffix.
        assertFalse(ProjectFiles.isProjectPath("a/units/b.ds"))
        assertTrue(ProjectFiles.isProjectPath("chains/x.chain.json"))
        assertFalse(ProjectFiles.isProjectPath("chains/x.json"))
        assertFalse(ProjectFiles.isProjectPath("other/x.ds"))

        // Leading dots are dropped, and path and colon characters become underscores. A name with
        // nothing left becomes "untitled", a reserved Windows device name gets an underscore, and
        // the length is capped at 120.
        assertEquals("a_b_", ProjectFiles.sanitizeFileName("..a/b: "))
        assertEquals("untitled", ProjectFiles.sanitizeFileName("..."))
        assertEquals("CON_.txt", ProjectFiles.sanitizeFileName("CON.txt"))
        assertEquals(120, ProjectFiles.sanitizeFileName("x".repeat(200)).length)

        val taken = mutableSetOf("login.ds")
        // taken holds "login.ds", so "Login" with ".ds" collides. The chosen name is added to
        // taken, so the next call gets "(3)".
        assertEquals("Login (2)", ProjectFiles.uniqueName("Login", taken, ".ds"))
        assertEquals("Login (3)", ProjectFiles.uniqueName("Login", taken, ".ds"))

        // With neither file present the default name comes back; the other name wins only while it
        // exists alone.
        assertEquals("devscenario-project.json", ProjectFiles.preferredProjectFile(dir))
        File(dir, "crux-project.json").writeText("{}")
        assertEquals("crux-project.json", ProjectFiles.preferredProjectFile(dir))
        File(dir, "devscenario-project.json").writeText("{}")
        assertEquals("devscenario-project.json", ProjectFiles.preferredProjectFile(dir))
    }
}
