package com.beldara.lm.sms

/**
 * Phone-number normalization.
 *
 * Korean mobile numbers arrive in many shapes (`010-1234-5678`,
 * `01012345678`, `+82-10-1234-5678`, etc). Every such number is collapsed
 * to a single canonical form:
 *
 *   `01012345678`  (digits only)
 *
 * Results with other characters or outside 9..12 digits are returned as
 * `null` (treated as missing).
 */
object PhoneNumber {
    fun normalize(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val cleaned = raw.trim()
        // Strip everything except digits and '+'.
        val digits = buildString {
            for (c in cleaned) {
                // A '+' is kept wherever it sits. One that is not removed as a prefix fails the
                // digit check below.
                if (c.isDigit() || c == '+') append(c)
            }
        }
        if (digits.isEmpty()) return null
        var n = digits
        // The country code becomes a leading 0: "+82-10-1234-5678" → "+821012345678" →
        // "01012345678".
        if (n.startsWith("+82")) n = "0" + n.removePrefix("+82")
        else if (n.startsWith("0082")) n = "0" + n.removePrefix("0082")
        else if (n.startsWith("+")) n = n.removePrefix("+") // unknown country; keep as-is w/o +
        // Sanity: digits only, 9..12 digits long.
        if (n.any { !it.isDigit() }) return null
        if (n.length < 9 || n.length > 12) return null
        return n
    }

    /** A short, display-safe representation: `010-****-1234`. */
    fun mask(normalized: String?): String {
        if (normalized.isNullOrBlank()) return "번호 없음"
        // Values under 8 characters come back as given. "01012345678" becomes "010-****-5678".
        return if (normalized.length >= 8) {
            "${normalized.take(3)}-****-${normalized.takeLast(4)}"
        } else normalized
    }

    /** `010-1234-5678` style display. */
    fun pretty(normalized: String?): String {
        // Unlike mask, only null gets the placeholder, and a blank string passes through.
        if (normalized == null) return "번호 없음"
        // "0212345678" becomes "021-234-5678". Other lengths are returned unchanged.
        return when (normalized.length) {
            11 -> "${normalized.take(3)}-${normalized.substring(3, 7)}-${normalized.takeLast(4)}"
            10 -> "${normalized.take(3)}-${normalized.substring(3, 6)}-${normalized.takeLast(4)}"
            else -> normalized
        }
    }
}
