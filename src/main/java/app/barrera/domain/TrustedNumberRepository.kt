/*
 * Keeps number strings that can be listed, added and removed.
 */
package app.barrera.domain

interface TrustedNumberRepository {
    fun getAll(): List<String>
    fun add(number: String)
    fun remove(number: String)
}
