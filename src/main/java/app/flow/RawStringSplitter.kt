/*
 * Scans source line by line, recording for each line the character ranges of ordinary string
 * literals and of triple-quoted string content, plus whether the line began inside a triple-quoted
 * string. The inRaw flag carries across lines, so a raw string opened on one line yields a range
 * starting at column 0 on the following lines until its closing quotes.
 */
package app.flow

import kotlin.math.min

/**
 * Splits source into lines and finds, in each, the plain string literals and the
 * parts inside triple-quoted strings. Triple-quoted strings are followed across
 * lines; a `//` comment ends the scan of its line.
 */
object RawStringSplitter {

    fun splitLiterals(source: String): List<SourceLine> {
        var inRaw = false
        return source.split('\n').map { line ->
            val opensInRaw = inRaw
            val rawStrings = mutableListOf<IntRange>()
            val stringLiterals = mutableListOf<IntRange>()
            var i = 0
            var runStart = 0

            while (i < line.length) {
                when {
                    // Inside a raw string only its closing triple quote matters.
                    inRaw && line.startsWith("\"\"\"", i) -> {
                        // The range covers only the content: runStart is just past the opening
                        // quotes, or 0 when the string began on an earlier line, and i sits on the
                        // closing quotes.
                        rawStrings += runStart until i
                        inRaw = false
                        i += 3
                    }
                    inRaw -> i++

                    // Three quotes open a raw string rather than a normal one
                    // that merely begins with an empty string.
                    line.startsWith("\"\"\"", i) -> {
                        inRaw = true
                        i += 3
                        runStart = i
                    }

                    // A comment runs to the end of the line.
                    line.startsWith("//", i) -> i = line.length

                    line[i] == '"' -> {
                        val end = findStringEnd(line, i)
                        // The range includes both quotes.
                        stringLiterals += i until end
                        i = end
                    }
                    else -> i++
                }
            }
            // A raw string still open at the end of the line covers the rest of it; for `x =
            // """ab` the range is 7 until 9.
            if (inRaw) rawStrings += runStart until line.length
            SourceLine(rawStrings, stringLiterals, opensInRaw)
        }
    }

    /** First index past the string opening at [i]. Unterminated runs to the end. */
    private fun findStringEnd(s: String, i: Int): Int {
        var j = i + 1
        while (j < s.length && s[j] != '"') {
            // Skip the escaped character, so an escaped quote is not a close
            j += if (s[j] == '\\') 2 else 1
        }
        return min(j + 1, s.length)
    }
}
