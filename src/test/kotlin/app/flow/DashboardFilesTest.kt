/*
 * Checks small dashboard helpers one at a time: the ignore-list store on a temporary folder, suite
 * tag normalisation, skip rules for conditional steps, literal scanning and JSON defaults. No
 * state is shared between tests.
 */
package app.flow

import ge.devtool.app.model.DevicePlatform
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DashboardFilesTest {
    @Test
    fun ignoreListSavedLoadedAndEmptied(@TempDir dir: File) {
        assertTrue(MutationIgnoreStore.load(dir).isEmpty())
        val list = MutationIgnoreList(setOf("m1", "m2"))
        MutationIgnoreStore.save(dir, list)
        assertEquals(list, MutationIgnoreStore.load(dir))
        // Saving an empty list deletes the file instead of writing an empty one.
        MutationIgnoreStore.save(dir, MutationIgnoreList())
        assertFalse(File(dir, "mutation-ignore.json").exists())
        File(dir, "mutation-ignore.json").writeText("[1,")
        // Truncated JSON must come back as an IllegalArgumentException that names the file, not as
        // a raw parser error.
        val e = assertThrows(IllegalArgumentException::class.java) { MutationIgnoreStore.load(dir) }
        assertTrue(e.message!!.startsWith("mutation-ignore.json is not a valid ignore list"))
    }

    @Test
    fun suitesNormalizeTagsOnRead() {
        assertNull(SuitesCodec.encode(emptyList()))
        // Decoding trims, lowercases and hyphenates tags, so " Fast Path" becomes "fast-path". The
        // repeated "fast-path" is then dropped, "#bad" is rejected and "ok" stays.
        val text = SuitesCodec.encode(listOf(Suite("Smoke", listOf(" Fast Path", "fast-path", "#bad", "ok"))))!!
        assertEquals(listOf(Suite("Smoke", listOf("fast-path", "ok"))), SuitesCodec.decode(text))
    }

    @Test
    fun runConditions() {
        val passed = TestOutcome.PASSED
        val failed = TestOutcome.FAILED
        val skipped = TestOutcome.SKIPPED
        // A null result means the step runs; a StepSkip carries the policy and the reason for
        // skipping.
        assertNull(RunConditions.conditionFor(RunPolicy.ALWAYS, emptyList()))
        // Skipped outcomes are passed over when looking for the previous step, and a history of
        // only skipped steps counts as no step having run.
        assertNull(RunConditions.conditionFor(RunPolicy.IF_PREVIOUS_PASSED, listOf(passed, skipped)))
        assertEquals(EventMeta.StepSkip(RunPolicy.IF_PREVIOUS_PASSED, "the previous step failed"),
            RunConditions.conditionFor(RunPolicy.IF_PREVIOUS_PASSED, listOf(passed, failed)))
        assertEquals("no step ran before it", RunConditions.conditionFor(RunPolicy.IF_PREVIOUS_FAILED, listOf(skipped))?.reason)
        assertNull(RunConditions.conditionFor(RunPolicy.IF_ANY_FAILED, listOf(failed, passed)))
        assertEquals("no step failed", RunConditions.conditionFor(RunPolicy.IF_ANY_FAILED, listOf(passed))?.reason)
        assertEquals("a step failed", RunConditions.conditionFor(RunPolicy.IF_ALL_PASSED, listOf(failed, passed))?.reason)
        assertNull(RunConditions.conditionFor(RunPolicy.IF_ALL_PASSED, listOf(passed, skipped)))
    }

    @Test
    fun splitsLiteralsAndRawStrings() {
        val lines = RawStringSplitter.splitLiterals("a(\"x\\\"y\") // \"no\"\nb(\"\"\"raw\nstill\"\"\" + \"z\")")
        assertEquals(SourceLine(emptyList(), listOf(2..7), false), lines[0])
        assertEquals(SourceLine(listOf(5..7), emptyList(), false), lines[1])
        assertEquals(SourceLine(listOf(0..4), listOf(11..13), true), lines[2])
    }

    @Test
    fun presetsTagsAndExecutionState() {
        val preset = PresetEntry("nightly", Split(listOf("smoke")), listOf(Device("emulator-5554")), retries = 2)
        val text = JsonCodec.encodeJson(PresetEntry.serializer(), preset)
        // failFast stays at its default, which the encoder leaves out.
        assertFalse("failFast" in text)
        assertEquals(preset, JsonCodec.decodeJson(PresetEntry.serializer(), text))
        assertEquals(TagEntry("smoke"), JsonCodec.decodeJson(TagEntry.serializer(), "{\"name\":\"smoke\",\"extra\":1}"))

        val state = ExecutionState().apply { registry.add("texts/en") }
        // copy() gets its own registry, so adding to the copy leaves the original alone, and
        // copyFrom brings the copy's entries back.
        val copy = state.copy()
        copy.registry.add("texts/de")
        assertEquals(listOf("texts/en"), state.registry.snapshot())
        state.copyFrom(copy)
        assertEquals(listOf("texts/en", "texts/de"), state.registry.snapshot())
        assertFalse(OnlineDevice("s1", DevicePlatform.ANDROID) == OnlineDevice("s1", DevicePlatform.IOS))
    }
}
