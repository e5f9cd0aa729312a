/*
 * A caller number in normalized form and in local-match form, plus its origin.
 */
package app.barrera.domain

data class InterpretedPhoneNumber(
    val normalized: String,
    val localMatchValue: String,
    val origin: PhoneNumberOrigin,
)
