/*
 * Persists protection settings as key=value lines. Reading a missing file yields a default
 * ProtectionSettings, and unknown or malformed values fall back per field. Saving writes both keys
 * to a temporary file and moves it over the target. Reads and writes hold one lock shared by every
 * instance of this class.
 */
package app.barrera.data

import app.barrera.domain.LocalCountry
import app.barrera.domain.ProtectionSettings
import app.barrera.domain.ProtectionSettingsRepository

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class FileProtectionSettingsRepository(
    private val storageFile: File,
) : ProtectionSettingsRepository {
    override fun get(): ProtectionSettings = synchronized(FILE_LOCK) {
        readSettings()
    }

    override fun save(settings: ProtectionSettings) {
        synchronized(FILE_LOCK) {
            persist(settings)
        }
    }

    private fun readSettings(): ProtectionSettings {
        if (!storageFile.exists()) {
            return ProtectionSettings()
        }

        // The line is split at the first '=', so a value may itself contain '='.
        val values = storageFile.readLines(Charsets.UTF_8)
            .mapNotNull { line ->
                val separatorIndex = line.indexOf('=')
                // Lines with no '=' or with an empty key are ignored.
                if (separatorIndex <= 0) {
                    null
                } else {
                    line.substring(0, separatorIndex) to line.substring(separatorIndex + 1)
                }
            }
            .toMap()

        return ProtectionSettings(
            blockInternationalCalls = values[BLOCK_INTERNATIONAL_KEY]?.toBooleanStrictOrNull() ?: false,
            localCountry = LocalCountry.fromRegionCode(values[LOCAL_COUNTRY_KEY]),
        )
    }

    private fun persist(settings: ProtectionSettings) {
        ensureParentDirectory()

        // The temporary file sits beside the target, so the move stays in one directory. It uses
        // "." when the path has no parent.
        val tempFile = File(storageFile.parentFile ?: File("."), "${storageFile.name}.tmp")
        tempFile.writeText(
            buildString {
                append(BLOCK_INTERNATIONAL_KEY)
                append('=')
                // Writes "true" or "false", the only forms the strict parse in readSettings
                // accepts.
                append(settings.blockInternationalCalls)
                append('\n')
                append(LOCAL_COUNTRY_KEY)
                append('=')
                append(settings.localCountry.regionCode)
                append('\n')
            },
            Charsets.UTF_8,
        )

        try {
            // The atomic replace means a reader never sees a partly written file. The plain move
            // below covers file systems without atomic moves.
            Files.move(
                tempFile.toPath(),
                storageFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(
                tempFile.toPath(),
                storageFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        }
    }

    private fun ensureParentDirectory() {
        val parent = storageFile.parentFile ?: return
        // The second exists check covers the directory being created by someone else after mkdirs
        // fails.
        if (!parent.exists() && !parent.mkdirs() && !parent.exists()) {
            throw IOException("Unable to create settings storage directory.")
        }
    }

    private companion object {
        /**
         * This lock belongs to this class's own companion object, so it is separate from the event
         * repository's lock.
         */
        val FILE_LOCK = Any()
        const val BLOCK_INTERNATIONAL_KEY = "blockInternationalCalls"
        const val LOCAL_COUNTRY_KEY = "localCountryRegion"
    }
}
