package app.flow

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Reads and writes `mutation-ignore.json`. Writes go through an atomic rename;
 * no file at all simply means nothing is ignored — an empty ignore set is the
 * default, not an error.
 */
object MutationIgnoreStore {
    /** Loads the ignore list; a missing file yields an empty list. */
    fun load(dir: File): MutationIgnoreList {
        val file = File(dir, "mutation-ignore.json")
        return if (file.isFile) readIgnoreList(file) else MutationIgnoreList()
    }

    /** Decodes the ignore-list file explicitly, reporting a malformed file as an
     *  [IllegalArgumentException] that carries the parser's message. */
    fun readIgnoreList(file: File): MutationIgnoreList {
        require(file.isFile) { "No ignore list at ${file.path}" }
        return runCatching { JsonCodec.decodeJson(MutationIgnoreList.serializer(), file.readText()) }
                .getOrElse { error ->
                    throw IllegalArgumentException(
                            "${file.name} is not a valid ignore list: ${error.message}",
                            error,
                    )
                }
    }

    /**
     * Writes [list] through a temp file + atomic rename, falling back to a plain
     * replacing move when atomic moves are not supported. An empty list deletes
     * the file instead of writing one - the absence of the file already means
     * exactly that.
     */
    fun save(dir: File, list: MutationIgnoreList) {
        val target = File(dir, "mutation-ignore.json")
        if (list.isEmpty()) {
            // A false return from delete (no file) is ignored, since absence already means an
            // empty list.
            target.delete()
            return
        }
        // The temp file sits beside the target so the rename stays on one file system, which
        // ATOMIC_MOVE needs.
        val temp = File(dir, "mutation-ignore.json.tmp")
        try {
            temp.writeText(JsonCodec.encodeJson(MutationIgnoreList.serializer(), list))
            try {
                Files.move(
                        temp.toPath(),
                        target.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (e: AtomicMoveNotSupportedException) {
                // The fallback still replaces the target, but without the all-or-nothing guarantee
                // of the atomic move.
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temp file no longer exists, so this only matters on
            // failure, where it removes a partly written temp file.
            temp.delete()
        }
    }
}
