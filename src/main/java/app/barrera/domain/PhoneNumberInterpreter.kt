/*
 * Turns a raw number string into a normalized form, a value for rule matching and an origin of
 * local, international or unknown. The normalizer runs first. A leading plus sends the number
 * through libphonenumber's region lookup. A digits-only number is checked against the local
 * calling code and, when it resolves locally, its national significant number is extracted.
 * Numbers without a plus are always reported as UNKNOWN, even when their prefix is stripped.
 */
package app.barrera.domain

import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber

class PhoneNumberInterpreter(
    private val normalizer: PhoneNumberNormalizer = PhoneNumberNormalizer(),
    private val localCountry: LocalCountry = LocalCountry.CHILE,
    private val phoneNumberUtil: PhoneNumberUtil = PhoneNumberUtil.getInstance(),
) {
    fun interpret(value: String): InterpretedPhoneNumber {
        val normalized = normalizer.normalize(value)
        // A string with no digits, such as empty input or a lone plus, cannot be parsed and is
        // returned unchanged.
        if (normalized.none(Char::isDigit)) {
            return unknown(normalized = normalized, localMatchValue = normalized)
        }

        return if (normalized.startsWith("+")) {
            interpretExplicitInternationalFormat(normalized)
        } else {
            interpretWithoutPlus(normalized)
        }
    }

    private fun interpretExplicitInternationalFormat(normalized: String): InterpretedPhoneNumber {
        val parsed = parseExplicit(normalized)
            ?: return unknown(normalized = normalized, localMatchValue = normalized)
        val regionCode = phoneNumberUtil.getRegionCodeForNumber(parsed)
        if (regionCode.isNullOrBlank()) {
            return unknown(normalized = normalized, localMatchValue = normalized)
        }

        // Only numbers in the local region use the national significant number as match value;
        // with Chile as local country, +56912345678 yields 912345678.
        val isLocal = regionCode == localCountry.regionCode
        return InterpretedPhoneNumber(
            normalized = normalized,
            localMatchValue = if (isLocal) {
                phoneNumberUtil.getNationalSignificantNumber(parsed)
            } else {
                normalized
            },
            origin = if (isLocal) PhoneNumberOrigin.LOCAL else PhoneNumberOrigin.INTERNATIONAL,
        )
    }

    private fun interpretWithoutPlus(normalized: String): InterpretedPhoneNumber {
        val countryCode = phoneNumberUtil.getCountryCodeForRegion(localCountry.regionCode).toString()
        // Without a plus, only digits that begin with the local calling code (56 for Chile) are
        // examined further, and all others keep their normalized text.
        if (!normalized.startsWith(countryCode)) {
            return unknown(normalized = normalized, localMatchValue = normalized)
        }

        val parsed = parseExplicit("+$normalized")
        val isLocal = parsed != null && phoneNumberUtil.getRegionCodeForNumber(parsed) == localCountry.regionCode
        // Stripping needs a local region plus either a valid number or the 11-digit 56-prefixed
        // shape, so 56912345678 becomes 912345678 while the origin stays UNKNOWN.
        val canConfirm = isLocal &&
            (phoneNumberUtil.isValidNumber(parsed) || isLegacyChileanCountryCodeFormat(normalized))

        return unknown(
            normalized = normalized,
            localMatchValue = if (canConfirm) {
                phoneNumberUtil.getNationalSignificantNumber(parsed)
            } else {
                normalized
            },
        )
    }

    private fun isLegacyChileanCountryCodeFormat(normalized: String): Boolean =
        localCountry == LocalCountry.CHILE &&
            normalized.startsWith(CHILE_COUNTRY_CODE) &&
            normalized.length == CHILE_NUMBER_WITH_COUNTRY_CODE_LENGTH

    private fun parseExplicit(value: String): Phonenumber.PhoneNumber? =
        runCatching {
            phoneNumberUtil.parse(value, null)
        }.getOrNull()

    private fun unknown(
        normalized: String,
        localMatchValue: String,
    ): InterpretedPhoneNumber =
        InterpretedPhoneNumber(
            normalized = normalized,
            localMatchValue = localMatchValue,
            origin = PhoneNumberOrigin.UNKNOWN,
        )

    private companion object {
        const val CHILE_COUNTRY_CODE = "56"
        const val CHILE_NUMBER_WITH_COUNTRY_CODE_LENGTH = 11
    }
}
