/*
 * Keeps the mock files under "mocks/rules" and "mocks/groups" of a folder in step with a map from
 * slash-separated relative path to text. read and signature both list files through collectFiles,
 * which walks each root, skips dot-named entries and sorts paths. write takes the new map and the
 * paths seen before: it renames case-only changes, writes changed texts, then deletes vanished
 * paths and prunes emptied folders. signature hashes each file's path, length and modification
 * time.
 */
package ge.devtool.app.e2e.data.storage.folder

import java.io.File
import java.io.IOException
import java.nio.file.Files

object MocksFolderFiles {

    private val folders = listOf("mocks/rules", "mocks/groups")

    fun read(folder: File, onError: (String, Throwable) -> Unit = { _, _ -> }): Map<String, String> =
        buildList {
            for ((path, file) in collectFiles(folder)) {
                // A file that fails to read is reported through onError and left out, while the
                // rest are still returned.
                runCatching { path to file.readText() }
                    .onFailure { onError(path, it) }
                    .onSuccess { add(it) }
            }
        }.toMap()

    fun write(folder: File, files: Map<String, String>, existing: Set<String>) {
        // Only paths under the two mock roots with no ".." segment are deleted, so a stray key in
        // existing can't remove files elsewhere.
        val deleted = (existing - files.keys).filter(::isMockPath)
        val renamed = renameToMatchingCase(folder, deleted, files.keys)

        // Write new and changed files
        for ((path, text) in files) {
            val file = File(folder, path)
            // Unchanged files are not rewritten, so their modification time and the signature stay
            // the same.
            if (!file.isFile || file.readText() != text) {
                file.parentFile.mkdirs()
                file.writeText(text)
            }
        }

        // Delete removed files, groups first, then remove the emptied folders below "mocks"
        val mocks = File(folder, "mocks")
        // compareByDescending on a Boolean sorts true first, so group files are deleted before
        // rule files.
        for (path in deleted.sortedWith(groupsFirstComparator())) {
            val file = File(folder, path)
            if (!file.isFile) continue
            // When the old and new names resolve to one file, as after a case-only rename on a
            // case-insensitive disk, deleting the old name would delete the new file.
            if (renamed[path]?.let { isSameFile(file, File(folder, it)) } == true) continue
            if (!file.delete()) throw IOException("Can't delete $path")
            // Walks upward and deletes each empty parent, stopping at the first non-empty folder
            // or at "mocks" itself.
            generateSequence(file.parentFile) { it.parentFile }
                .takeWhile { dir -> dir != mocks && dir.startsWith(mocks) && dir.list()?.isEmpty() == true }
                .forEach(File::delete)
        }
    }

    /** Renames deleted files that match a new path ignoring case and returns their old-to-new names. */
    private fun renameToMatchingCase(folder: File, deleted: List<String>, paths: Set<String>): Map<String, String> =
        buildList {
            for (path in deleted) {
                val newPath = paths.firstOrNull { it.equals(path, ignoreCase = true) } ?: continue
                add(path to newPath)
            }
        }.onEach { (path, newPath) ->
            val file = File(folder, path)
            if (file.isFile) file.renameTo(File(folder, newPath))
        }.toMap()

    /** True if [other] exists and resolves to the same file as [file]. */
    private fun isSameFile(file: File, other: File): Boolean =
        try {
            other.exists() && Files.isSameFile(file.toPath(), other.toPath())
        } catch (e: IOException) {
            false
        }

    fun signature(folder: File): Int =
        collectFiles(folder).map { (path, file) ->
            Triple(path, file.length(), file.lastModified())
        }.hashCode()

    private fun pathPairComparator(): Comparator<Pair<String, File>> =
        compareBy { it.first }

    private fun groupsFirstComparator(): Comparator<String> =
        compareByDescending { it.startsWith("mocks/groups/") }

    private fun isMockPath(path: String): Boolean =
        folders.any { path.startsWith("$it/") } && ".." !in path.split('/')

    private fun collectFiles(folder: File): List<Pair<String, File>> =
        folders.flatMap { name ->
            val root = File(folder, name)
            root.walkTopDown()
                .onEnter { dir -> dir == root || !dir.name.startsWith(".") }
                .filter { file -> file.isFile && !file.name.startsWith(".") }
                .map { file -> file.relativeTo(folder).invariantSeparatorsPath to file }
                .sortedWith(pathPairComparator())
                .toList()
        }
}
