/*
 * Wraps a phone region code as a value type whose equality, hash and string form all come from
 * that code, while the calling code is looked up from libphonenumber on each read. Instances are
 * created only through fromRegionCode or the CHILE constant.
 */
package app.barrera.domain

import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale

class LocalCountry private constructor(
    val regionCode: String,
) {
    val callingCode: String
        get() = PhoneNumberUtil.getInstance().getCountryCodeForRegion(regionCode).toString()

    override fun equals(other: Any?): Boolean =
        other is LocalCountry && regionCode == other.regionCode

    override fun hashCode(): Int = regionCode.hashCode()

    override fun toString(): String = regionCode

    companion object {
        val CHILE = LocalCountry("CL")

        fun fromRegionCode(value: String?): LocalCountry {
            val regionCode = value?.trim()?.uppercase(Locale.ROOT).orEmpty()
            // Null, blank or unsupported input falls back to CHILE instead of failing, while " cl
            // " is trimmed and uppercased to "CL".
            if (regionCode.isEmpty() || !PhoneNumberUtil.getInstance().supportedRegions.contains(regionCode)) {
                return CHILE
            }
            return LocalCountry(regionCode)
        }
    }
}
