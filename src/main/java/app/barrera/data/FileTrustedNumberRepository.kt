package app.barrera.data

import app.barrera.domain.TrustedNumberRepository
import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Base64

/**
 * File-based storage for trusted numbers.
 * Numbers are stored Base64-encoded, one per line; lines that fail to decode are skipped.
 *
 * Stored numbers without a leading '+' are migrated to the Chile prefix.
 */
class FileTrustedNumberRepository(private val storageFile: File) : TrustedNumberRepository {

    /**
     * The lock is shared by every instance because even a read may rewrite the file.
     */
    override fun getAll(): List<String> = synchronized(FILE_LOCK) {
        readNumbers()
    }

    override fun add(number: String) {
        require(number.any(Char::isDigit)) { "Trusted number must contain at least one digit." }
        synchronized(FILE_LOCK) {
            val merged = readNumbers().toMutableSet()
            // Adding a number already present leaves the file untouched. Stored entries carry the
            // prefix, so the number is compared, and stored, in that form.
            if (merged.add(migrateLegacyNumber(number))) {
                persist(merged)
            }
        }
    }

    override fun remove(number: String) {
        synchronized(FILE_LOCK) {
            val merged = readNumbers().toMutableSet()
            if (merged.remove(migrateLegacyNumber(number))) {
                persist(merged)
            }
        }
    }

    private fun readNumbers(): List<String> {
        if (!storageFile.exists()) return emptyList()
        // Entries without a digit are dropped, which matches the rule in add.
        val raw = storageFile.readLines(Charsets.UTF_8).mapNotNull(::decode).filter { it.any(Char::isDigit) }
        val migrated = raw.map(::migrateLegacyNumber).distinct().sorted()
        // The file is rewritten only when a number gained the prefix or two entries merged. For
        // example, "912" and "+56912" both become "+56912".
        if (migrated != raw.distinct().sorted()) {
            persist(migrated)
        }
        return migrated
    }

    private fun migrateLegacyNumber(number: String): String =
        if (number.startsWith("+")) {
            number
        } else {
            "$LEGACY_CHILE_PREFIX$number"
        }

    private fun persist(numbers: Collection<String>) {
        ensureParentDirectory()

        val tmpFile = File(storageFile.parentFile ?: File("."), "${storageFile.name}.tmp")
        tmpFile.writeText(
            numbers.distinct().sorted().joinToString(System.lineSeparator()) { number -> encode(number) },
            Charsets.UTF_8,
        )

        try {
            Files.move(
                tmpFile.toPath(),
                storageFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // Fallback for filesystems that do not support ATOMIC_MOVE.
            Files.move(tmpFile.toPath(), storageFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun encode(value: String): String =
        Base64.getEncoder().encodeToString(value.toByteArray(Charsets.UTF_8))

    private fun decode(value: String): String? {
        if (value.isBlank()) return null
        return runCatching { String(Base64.getDecoder().decode(value), Charsets.UTF_8) }.getOrNull()
    }

    private fun ensureParentDirectory() {
        val parent = storageFile.parentFile ?: return
        // The second exists check covers the directory being created by someone else after the
        // first check, when mkdirs returns false.
        if (!parent.exists() && !parent.mkdirs() && !parent.exists()) {
            throw IOException("Unable to create trusted number storage directory.")
        }
    }

    private companion object {
        val FILE_LOCK = Any()

        /** Prefix added to stored numbers that lack a leading '+'. */
        const val LEGACY_CHILE_PREFIX = "+56"
    }
}
