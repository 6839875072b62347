/*
 * Checks that the function resolver inlines scoped calls and reports bad function units. Each test
 * builds its own resolver from inline units.
 */
package app.flow

import ge.devtool.app.e2e.engine.ds.DsFunctionException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FunctionScopeCacheTest {
    private fun unit(name: String, source: String) =
        ParamSpec(name = name, source = source, file = "units/$name.ds")

    @Test
    fun `a scoped call is replaced by its body with the arguments bound`() {
        val auth = unit("auth", "scope(auth)\nfun login(user, pass) {\n    type(\$user)\n    type(\$pass)\n    submit()\n}\nfun submit() {\n    tap(\"Sign in\")\n}\n")
        val resolver = FunctionScopeCache.resolverFor(listOf(auth))

        // The call's two-space indent is applied to every inlined line, and the nested submit() is
        // resolved inside the same scope. "x, y" stays one argument because its comma is inside
        // quotes.
        val resolved = resolver.resolveCalls("open()\n  auth.login(\"bob\", \"x, y\")\ndone()", "main")

        assertEquals("open()\n  type(\"bob\")\n  type(\"x, y\")\n  tap(\"Sign in\")\ndone()", resolved)
        val plain = "open()\ndone()"
        // Text with no calls comes back as the same instance, not a copy.
        assertSame(plain, resolver.resolveCalls(plain, "main"))
    }

    @Test
    fun `duplicated functions, units that don't parse and recursive calls are reported`() {
        val resolver = FunctionScopeCache.resolverFor(
            listOf(
                unit("a", "fun greet() {\n    hi()\n}"),
                unit("b", "fun greet() {\n    hello()\n}"),
                unit("bad", "scope(bad)\nfun oops(\n"),
                unit("loop", "scope(loop)\nfun spin() {\n    spin()\n}"),
            ),
        )
        fun error(source: String) =
            assertThrows(DsFunctionException::class.java) { resolver.resolveCalls(source, "main") }.message!!

        // Unscoped functions share one namespace, so greet declared in both a and b is a conflict.
        assertTrue(error("greet()").contains("greet() is declared in 'a: greet()' and 'b: greet()'"))
        assertTrue(error("bad.oops()").contains("doesn't read: functions unit 'bad' doesn't parse"))
        // spin calling itself is reported against the caller name passed to resolveCalls.
        assertTrue(error("loop.spin()").startsWith("'main': loop.spin() calls itself"))
    }
}
