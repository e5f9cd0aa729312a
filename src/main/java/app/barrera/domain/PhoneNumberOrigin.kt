/*
 * Classifies an interpreted number relative to the configured local country.
 */
package app.barrera.domain

enum class PhoneNumberOrigin { LOCAL, INTERNATIONAL, UNKNOWN }
