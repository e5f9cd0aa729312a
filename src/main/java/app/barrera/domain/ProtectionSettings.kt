/*
 * Settings value that defaults to allowing international calls and to Chile as local country.
 */
package app.barrera.domain

data class ProtectionSettings(
    val blockInternationalCalls: Boolean = false,
    val localCountry: LocalCountry = LocalCountry.CHILE,
)
