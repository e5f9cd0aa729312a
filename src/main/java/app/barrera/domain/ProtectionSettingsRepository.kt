/*
 * Loads the current protection settings and saves replacements; saving may throw IOException.
 */
package app.barrera.domain

import java.io.IOException

interface ProtectionSettingsRepository {
    fun get(): ProtectionSettings

    @Throws(IOException::class)
    fun save(settings: ProtectionSettings)
}
