/*
 * Checks that onboarding completion persists in a file. A fresh repository reports it as not
 * completed, another instance sets it, and a third instance reads it back from the same file.
 */
package app.barrera.data

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class FileOnboardingStateRepositoryTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun completionSurvivesANewRepositoryInstance() {
        val file = File(folder.root, "onboarding_state.dat")
        // The file doesn't exist yet at this point, and that reads as not completed.
        assertFalse(FileOnboardingStateRepository(file).isCompleted())

        FileOnboardingStateRepository(file).setCompleted(true)

        assertTrue(FileOnboardingStateRepository(file).isCompleted())
    }
}
