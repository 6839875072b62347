/*
 * Turns a map of path to text into mocks and groups. Rule files under mocks/rules become mocks,
 * with their body files read from the same folder, and group files under mocks/groups become
 * groups. parse and the nested body reader both append to the instance's problems list, so a
 * second decodeAll on the same instance repeats and adds to them. Paths under neither folder are
 * not parsed, but they still appear among the returned file keys.
 */
package app.flow

import ge.devtool.app.e2e.data.storage.folder.MocksFolderCodec
import ge.devtool.app.model.MockGroup
import ge.devtool.app.model.NetworkMock

/**
 * The inverse of [MocksFolderCodec.encode]: a rule's stem (its path below `mocks/rules` without
 * `.mock.json`) is the mock id, and a group's stem is its id and name. A file that doesn't parse
 * is listed as unreadable and in problems, and the rest is still read; results are in path order.
 */
internal class FolderDecoder(private val files: Map<String, String>) {
    private val problems = mutableListOf<String>()

    fun decodeAll(): MocksFolderCodec.Decoded {
        val mocks = mutableListOf<NetworkMock>()
        val groups = mutableListOf<MockGroup>()
        val ruleFiles = mutableMapOf<String, Set<String>>()
        val unreadableRules = linkedSetOf<String>()
        val unreadableGroups = linkedSetOf<String>()
        // Sorting by path fixes the order of mocks, groups and problems, whatever order the map
        // had.
        for ((path, text) in files.toSortedMap()) {
            val ruleStem = stemOf(path, "mocks/rules/", ".mock.json")
            val groupStem = stemOf(path, "mocks/groups/", ".group.json")
            if (ruleStem != null) {
                val rule = parse(path) { JsonCodec.decodeJson(RuleFile.serializer(), text) }
                if (rule == null) {
                    unreadableRules += path
                    continue
                }
                // The set starts with the rule's own path, and toMock adds each body file it
                // reads.
                val used = sortedSetOf(path)
                mocks += toMock(ruleStem, path, rule, used)
                ruleFiles[ruleStem] = used
            } else if (groupStem != null) {
                val group = parse(path) { JsonCodec.decodeJson(GroupFile.serializer(), text) }
                // A group's id and name are both its stem, so mocks/groups/smoke/core.group.json
                // becomes smoke/core.
                if (group == null) unreadableGroups += path else groups += MockGroup(groupStem, groupStem, group.mockIds)
            }
        }
        return MocksFolderCodec.Decoded(
            mocks, groups, problems.toList(), files.keys, ruleFiles, unreadableRules, unreadableGroups,
        )
    }

    private fun toMock(stem: String, path: String, rule: RuleFile, used: MutableSet<String>): NetworkMock {
        // Body files sit beside the rule; each one read is added to [used].
        fun body(name: String?): String {
            if (name == null) return ""
            // For mocks/rules/api/login.mock.json with bodyFile login.json, this gives
            // mocks/rules/api/login.json.
            val bodyPath = path.substringBeforeLast('/') + "/" + name
            // A missing body file still yields the mock, with an empty body and a problem noted.
            val text = files[bodyPath] ?: return "".also { problems += "$path: missing body file $name" }
            used += bodyPath
            return text
        }
        return NetworkMock(
            id = stem,
            name = stem.substringAfterLast('/'),
            method = rule.method,
            urlPattern = rule.urlPattern,
            requestBodyContains = rule.requestBodyContains,
            kind = rule.kind,
            responseCode = rule.responseCode,
            responseHeaders = rule.responseHeaders,
            responseBody = body(rule.bodyFile),
            tags = rule.tags,
            followUps = rule.followUps.map {
                NetworkMock.FollowUp(it.afterCalls, it.responseCode, it.responseHeaders, body(it.bodyFile))
            },
            stream = rule.stream,
            rewrite = rule.borrowSource,
        )
    }

    /**
     * mocks/rules/api/login.mock.json gives api/login. A path that lacks either end gives null.
     */
    private fun stemOf(path: String, prefix: String, suffix: String): String? =
        if (path.startsWith(prefix) && path.endsWith(suffix)) path.removePrefix(prefix).removeSuffix(suffix) else null

    /** Null, with the problem noted, when [read] throws on a file that doesn't parse. */
    private fun <T> parse(path: String, read: () -> T): T? = try {
        // Only IllegalArgumentException and its subclasses are caught; any other exception escapes
        // decodeAll.
        read()
    } catch (e: IllegalArgumentException) {
        problems += "$path: ${e.message}"
        null
    }
}
