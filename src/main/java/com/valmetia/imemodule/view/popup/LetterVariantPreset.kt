/*
 * Builds the strings a letter key offers on swipe and on long-press. For A, E, I, O, U and V (as
 * ü), it adds the pinyin tone-marked vowels. A label that does not start with a letter gives an
 * empty array.
 */
package com.valmetia.imemodule.view.popup

object LetterVariantPreset {
    private val pinyinToneVariants = mapOf(
        'A' to arrayOf("a", "ā", "á", "ǎ", "à"),
        'E' to arrayOf("e", "ē", "é", "ě", "è"),
        'I' to arrayOf("i", "ī", "í", "ǐ", "ì"),
        'O' to arrayOf("o", "ō", "ó", "ǒ", "ò"),
        'U' to arrayOf("u", "ū", "ú", "ǔ", "ù"),
        'V' to arrayOf("v", "ü", "ǖ", "ǘ", "ǚ", "ǜ"),
    )

    fun swipeChoices(label: String): Array<String> =
        label.firstOrNull()
            ?.takeIf(Char::isLetter)
            ?.let { letter ->
                val upper = letter.uppercaseChar()
                // The uppercase form comes first, then the lowercase form, so "q" gives ["Q",
                // "q"].
                arrayOf(upper.toString(), upper.lowercaseChar().toString())
            }
            ?: emptyArray()

    fun longPressChoices(label: String, swipeTarget: String? = null): Array<String> {
        val letter = label.firstOrNull()
            ?.takeIf(Char::isLetter)
            ?.uppercaseChar()
            ?: return emptyArray()
        // For example, target "x" on "a" gives ["x", "a", "A", "à", "ǎ", "á", "ā"]. The plain
        // first entry of the tone list is dropped and the rest are reversed.
        return if (swipeTarget != null) {
            arrayOf(
                swipeTarget,
                letter.lowercaseChar().toString(),
                letter.toString(),
            ) + (pinyinToneVariants[letter]?.drop(1)?.reversed() ?: emptyList())
        } else {
            // For example, "e" gives ["E", "e", "ē", "é", "ě", "è"]. A letter with no tone entry
            // gives only its uppercase and lowercase forms.
            arrayOf(letter.toString()) + (pinyinToneVariants[letter] ?: arrayOf(letter.lowercaseChar().toString()))
        }
    }
}
