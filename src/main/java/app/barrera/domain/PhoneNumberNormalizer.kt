/*
 * Drops every character except digits and a plus at the first trimmed position, so " +56 (9)
 * 1234-5678 " becomes "+56912345678"; blank input gives "".
 */
package app.barrera.domain

class PhoneNumberNormalizer {
    fun normalize(value: String): String {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return ""

        return buildString(trimmed.length) {
            trimmed.forEachIndexed { index, character ->
                when {
                    character.isDigit() -> append(character)
                    character == '+' && index == 0 -> append(character)
                }
            }
        }
    }
}
