/*
 * Records whether onboarding is completed as "1" or "0" in a small file, written to a temporary
 * file and then moved over the target.
 */
package app.barrera.data

import app.barrera.domain.OnboardingStateRepository

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class FileOnboardingStateRepository(
    private val file: File,
) : OnboardingStateRepository {
    override fun isCompleted(): Boolean {
        if (!file.exists()) {
            return false
        }

        // A missing file, a read error or any content other than "1" counts as not completed. The
        // trim tolerates a trailing newline.
        return runCatching {
            file.readText().trim() == COMPLETED_VALUE
        }.getOrDefault(false)
    }

    override fun setCompleted(completed: Boolean) {
        // The result of mkdirs is ignored, so a failure shows up later when the temporary file is
        // written.
        file.parentFile?.mkdirs()

        val tempFile = File(file.parentFile, "${file.name}.tmp")
        tempFile.writeText(
            if (completed) {
                COMPLETED_VALUE
            } else {
                NOT_COMPLETED_VALUE
            },
        )

        try {
            Files.move(
                tempFile.toPath(),
                file.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: Throwable) {
            Files.move(
                tempFile.toPath(),
                file.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        }
    }

    private companion object {
        const val COMPLETED_VALUE = "1"
        const val NOT_COMPLETED_VALUE = "0"
    }
}
