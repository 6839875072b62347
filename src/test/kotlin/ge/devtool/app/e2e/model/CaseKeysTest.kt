/*
 * Checks case key validation: null means valid. Keys are rejected when the project part is one
 * letter or lowercase, or when the T or the number is missing.
 */
package ge.devtool.app.e2e.model

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class CaseKeysTest {
    @Test
    fun validAndRejectedKeys() {
        assertNull(CaseKeys.validate("PROJ-T123"))
        listOf("P-T1", "proj-T1", "PROJ-123", "PROJ-T").forEach { assertNotNull(CaseKeys.validate(it), it) }
        assertEquals("MY_APP", CaseKeys.projectOf("MY_APP-T7"))
    }
}
