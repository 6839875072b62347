package ge.devtool.app.e2e.data.storage.folder

import app.flow.BodyExtractor
import app.flow.FolderDecoder
import app.flow.FollowUpStep
import app.flow.GroupFile
import app.flow.JsonCodec
import app.flow.ProjectFiles
import app.flow.RuleFile
import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock

/**
 * Codec for the `mocks/` folder: one `.mock.json` per rule under `mocks/rules` and one
 * `.group.json` per group under `mocks/groups`. Non-empty response bodies are written to their
 * own files beside the rule as `<rule>.body<ext>` / `<rule>.body.<n><ext>`.
 */
internal object MocksFolderCodec {
    data class Decoded(
        val mocks: List<NetworkMock>,
        val groups: List<MockGroup>,
        val problems: List<String>,
        private val files: Set<String>,
        val ruleFiles: Map<String, Set<String>>,
        val unreadableRules: Set<String>,
        val unreadableGroups: Set<String>,
    )

    /**
     * @property ruleNames mock id -> relative stem (no extension).
     * @property groupNames group id -> relative stem.
     */
    data class Encoded(
        val files: Map<String, String>,
        val ruleNames: Map<String, String>,
        val groupNames: Map<String, String>,
    )

    fun groupPath(name: String): String = "mocks/groups/$name.group.json"

    fun decode(files: Map<String, String>): Decoded = FolderDecoder(files).decodeAll()

    /**
     * Returns null instead of throwing when the text is not a valid group file.
     */
    fun parseMockIds(text: String): List<String>? = try {
        JsonCodec.decodeJson(GroupFile.serializer(), text).mockIds
    } catch (e: IllegalArgumentException) {
        null
    }

    fun encode(
        mocks: List<NetworkMock>,
        groups: List<MockGroup>,
        mockNames: Map<String, String> = emptyMap(),
        groupNames: Map<String, String> = emptyMap(),
    ): Encoded {
        val files = mutableMapOf<String, String>()
        // Rule stems must exist before groups are written, because group files list rule stems
        // rather than mock ids.
        val ruleNames = uniqueFileNames(mocks.map { it.id to displayName(it) }, mockNames, ".mock.json")
        mocks.forEach { writeRuleFile(it, ruleNames.getValue(it.id), files) }
        val groupFileNames = uniqueFileNames(
            groups.map { it.id to it.name }, groupNames, ".group.json",
        )
        groups.forEach { group ->
            val ids = group.mockIds.mapNotNull { ruleNames[it] } // ids without a rule are dropped
            files["mocks/groups/${groupFileNames.getValue(group.id)}.group.json"] =
                JsonCodec.encodeJson(GroupFile.serializer(), GroupFile(ids))
        }
        return Encoded(files, ruleNames, groupFileNames)
    }

    /** [entries]: id -> display name; [overrides]: id -> relative stem kept as is. Entries without
     *  an override get a sanitized name that does not clash with the kept ones. */
    private fun uniqueFileNames(
        entries: List<Pair<String, String>>,
        overrides: Map<String, String>,
        suffix: String,
    ): Map<String, String> {
        // Only overridden stems are reserved, lowercased with the suffix, so a generated name
        // cannot collide with a kept one even when they differ only in case.
        val taken = entries.mapNotNullTo(HashSet()) { (id, _) ->
            overrides[id]?.let { "$it$suffix".lowercase() }
        }
        val result = mutableMapOf<String, String>()
        entries.forEach { (id, name) ->
            result[id] = overrides[id]
                ?: ProjectFiles.uniqueName(ProjectFiles.sanitizeFileName(name), taken, suffix)
        }
        return result
    }

    /** Falls back to method and URL pattern when the name is blank. */
    private fun displayName(mock: NetworkMock): String =
        mock.name.trim().ifEmpty { "${mock.method} ${mock.urlPattern}" }

    /** Rewrites are written without their response. The main body and each follow-up body get
     *  their own files beside the rule. */
    private fun writeRuleFile(original: NetworkMock, name: String, files: MutableMap<String, String>) {
        // A rewrite keeps no response of its own. Its source is stored as borrowSource instead.
        val mock = if (original.isRewrite) original.withoutResponse() else original
        // The name may contain subfolders; body files sit beside the rule file.
        val dir = if (name.contains('/')) "mocks/rules/" + name.substringBeforeLast('/') else "mocks/rules"
        val baseName = name.substringAfterLast('/')
        fun bodyFileName(n: Int, extension: String) =
            if (n == 1) "$baseName.body$extension" else "$baseName.body.$n$extension"

        // Extract the body, writing its file; returns the reference name (null when empty).
        fun writeBody(body: String, index: Int): String? {
            // An empty body writes no file and leaves bodyFile null in the rule.
            if (body.isEmpty()) return null
            val (text, extension) = BodyExtractor.extract(body)
            val fileName = bodyFileName(index, extension)
            files["$dir/$fileName"] = text
            return fileName
        }
        val bodyName = writeBody(mock.responseBody, 1)
        // Follow-up bodies are numbered from 2 because 1 is the main body. With base "login" and
        // ".json", the main body is "login.body.json" and the first follow-up is
        // "login.body.2.json".
        val folded = mock.followUps.mapIndexed { i, step ->
            FollowUpStep(
                afterCalls = step.afterCalls,
                responseCode = step.responseCode,
                responseHeaders = step.responseHeaders,
                bodyFile = writeBody(step.responseBody, i + 2),
            )
        }
        val file = RuleFile(
            urlPattern = mock.urlPattern,
            method = mock.method,
            requestBodyContains = mock.requestBodyContains,
            kind = mock.kind,
            responseCode = mock.responseCode,
            responseHeaders = mock.responseHeaders,
            bodyFile = bodyName,
            tags = mock.tags,
            followUps = folded,
            stream = mock.stream,
            borrowSource = if (mock.isRewrite) mock.rewrite else null,
        )
        files["mocks/rules/$name.mock.json"] = JsonCodec.encodeJson(RuleFile.serializer(), file)
    }
}
