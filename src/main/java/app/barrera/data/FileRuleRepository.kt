/*
 * Keeps call rules in a text file, one rule per line as four tab-separated fields, with the
 * pattern Base64-encoded so a tab or line break in it cannot split the line. getAll decodes every
 * line, silently drops malformed ones and sorts by id. upsert and delete load the whole set,
 * change it in memory and hand the full sorted list to persist. persist rewrites the file by
 * writing a sibling temporary file and moving it over the original.
 */
package app.barrera.data

import app.barrera.domain.CallRule
import app.barrera.domain.RuleMatchType
import app.barrera.domain.RuleRepository
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Base64

class FileRuleRepository(
    private val storageFile: File,
) : RuleRepository {

    override fun getAll(): List<CallRule> {
        if (!storageFile.exists()) return emptyList()
        return storageFile.readLines(Charsets.UTF_8)
            .mapNotNull(::decode)
            .sortedBy { it.id }
    }

    override fun upsert(rule: CallRule) {
        require(rule.id.isNotBlank()) { "Rule id must not be blank." }
        // If the file holds duplicate ids, associateBy keeps the last one read, so saving
        // collapses them into a single line.
        val merged = getAll().associateBy { it.id }.toMutableMap()
        merged[rule.id] = rule
        persist(merged.values.sortedBy { it.id })
    }

    override fun delete(id: String) {
        // A blank id or a missing file means nothing can be removed, so no file is written.
        if (id.isBlank() || !storageFile.exists()) return
        val merged = getAll().associateBy { it.id }.toMutableMap()
        // The file is rewritten only when the id was actually present.
        if (merged.remove(id) != null) {
            persist(merged.values.sortedBy { it.id })
        }
    }

    private fun persist(rules: List<CallRule>) {
        val parent = requireNotNull(storageFile.parentFile) {
            "Storage file must have a parent directory."
        }
        if (!parent.exists() && !parent.mkdirs()) {
            error("Unable to create rule storage directory.")
        }

        // Because the temporary file sits in the same directory as the target, the move is a
        // rename within that directory.
        val tmp = File(parent, "${storageFile.name}.tmp")
        tmp.writeText(
            rules.joinToString(System.lineSeparator()) { rule -> encode(rule) },
            Charsets.UTF_8,
        )
        try {
            Files.move(
                tmp.toPath(),
                storageFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(
                tmp.toPath(),
                storageFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        }
    }

    private fun encode(rule: CallRule): String {
        val encodedPattern = Base64.getEncoder().encodeToString(rule.pattern.toByteArray(Charsets.UTF_8))
        return listOf(
            rule.id,
            rule.matchType.name,
            if (rule.enabled) "1" else "0",
            encodedPattern,
        ).joinToString(SEPARATOR)
    }

    private fun decode(line: String): CallRule? {
        val parts = line.split(SEPARATOR)
        // A blank line splits into one part and is skipped here.
        if (parts.size != FIELD_COUNT) return null
        val id = parts[0]
        if (id.isBlank()) return null
        // An unknown match type name makes valueOf throw; runCatching turns that into a skipped
        // line.
        val matchType = runCatching { RuleMatchType.valueOf(parts[1]) }.getOrNull() ?: return null
        val enabled = when (parts[2]) {
            "1" -> true
            "0" -> false
            else -> return null
        }
        // Invalid Base64 throws, and the line is skipped instead of failing the whole read.
        val pattern = runCatching {
            String(Base64.getDecoder().decode(parts[3]), Charsets.UTF_8)
        }.getOrElse { return null }

        return CallRule(
            id = id,
            matchType = matchType,
            pattern = pattern,
            enabled = enabled,
        )
    }

    private companion object {
        /** Number of tab-separated fields in a stored rule line. */
        const val FIELD_COUNT = 4

        /** Field separator of a stored rule line. */
        const val SEPARATOR = "\t"
    }
}
