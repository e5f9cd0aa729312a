/*
 * Manages stored trusted numbers, reducing each input to one canonical form before the repository
 * sees it, so adding, removing and lookup compare matching strings. An input whose interpreted
 * form holds no digit is rejected when added and treated as absent when removed or looked up.
 */
package app.barrera.application

import app.barrera.domain.LocalCountry
import app.barrera.domain.PhoneNumberInterpreter
import app.barrera.domain.TrustedNumberRepository

class TrustedNumberService(
    private val repository: TrustedNumberRepository,
    private val localCountry: LocalCountry = LocalCountry.CHILE
) {
    private val phoneNumberInterpreter = PhoneNumberInterpreter(localCountry = localCountry)

    fun listTrustedNumbers(): List<String> = repository.getAll()

    fun trustNumber(phoneNumber: String): String {
        val canonical = canonicalNumber(phoneNumber)
            ?: throw IllegalArgumentException("Trusted number must contain at least one digit.")
        repository.add(canonical)
        return canonical
    }

    fun removeTrustedNumber(phoneNumber: String) {
        val canonical = canonicalNumber(phoneNumber) ?: return
        repository.remove(canonical)
    }

    fun isTrustedNumber(phoneNumber: String): Boolean {
        val canonical = canonicalNumber(phoneNumber) ?: return false
        return repository.getAll().contains(canonical)
    }

    private fun canonicalNumber(value: String): String? {
        val interpreted = phoneNumberInterpreter.interpret(value)
        if (!interpreted.normalized.any { it.isDigit() }) {
            return null
        }

        // A normalized value with a leading plus is kept as is; otherwise the configured country's
        // calling code is prefixed to the local match value.
        return if (interpreted.normalized.startsWith("+")) {
            interpreted.normalized
        } else {
            "+${localCountry.callingCode}${interpreted.localMatchValue}"
        }
    }
}
