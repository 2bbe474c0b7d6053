/*
 * Normalizes and validates login inputs (user name, 11-digit phone number, numeric code) and masks
 * phone numbers for display.
 */
package com.valmetia.imemodule.auth

import kotlin.text.Regex

object AuthInputValidator {
    /**
     * Eleven digits starting with 1, second digit 3 to 9; for example 13812345678 matches.
     */
    private val phonePattern = Regex("^1[3-9]\\d{9}$")

    fun normalizeUserName(value: String): String {
        return value.trim()
    }

    fun normalizePhone(value: String): String {
        // Strips non-digits, then truncates, so "138-1234-5678-99" becomes 13812345678.
        return value.filter { it.isDigit() }.take(11)
    }

    fun normalizeCode(value: String): String {
        return value.filter { it.isDigit() }.take(6)
    }

    fun isValidPhone(value: String): Boolean {
        return phonePattern.matches(value)
    }

    fun isValidUserName(value: String): Boolean {
        val normalized = normalizeUserName(value)
        return normalized.isNotEmpty() &&
            normalized.length <= 32 &&
            normalized.none { it.isISOControl() }
    }

    fun isValidCode(value: String): Boolean {
        return value.length in 1..6 && value.all { it.isDigit() }
    }

    fun maskPhone(value: String): String {
        // An invalid phone yields an empty string; 13812345678 becomes 138****5678.
        return if (isValidPhone(value)) "${value.take(3)}****${value.takeLast(4)}" else ""
    }
}
