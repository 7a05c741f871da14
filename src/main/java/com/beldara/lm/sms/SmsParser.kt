package com.beldara.lm.sms

/**
 * Parses the text of an incoming SMS into song/TTS requests.
 *
 * A plain class with no Android dependencies.
 *
 * A message with the prefix [Config.prefix] is always a request. Other messages are checked
 * first by [DonationParser] as a donation, then against the spam markers.
 */
class SmsParser(private val config: Config = Config()) {

    data class Config(
        /** Optional song command prefix (required when [requirePrefix] = true). */
        val prefix: String = "",
        val requirePrefix: Boolean = false,
        /** Blocked numbers (such as the carrier's) are ignored. Compared by normalized number. */
        val excludedNumbers: Set<String> = emptySet(),
        /** Markers that reject junk or system messages (case-insensitive). */
        val spamMarkers: List<String> = listOf("", "", "", "", ""),
    )

    sealed interface Result {
        /** A song/TTS request. */
        data class Request(val rawText: String, val phoneNumber: String?) : Result

        /** A donation: the amount, and the payer's name if found. */
        data class Donation(val amount: Long, val senderName: String?, val phoneNumber: String?) : Result
        /** A message deliberately rejected, for the given reason. */
        data class Ignored(val reason: Reason) : Result

        enum class Reason { EMPTY, PREFIX_REQUIRED, SPAM, EXCLUDED_NUMBER }
    }

    fun parse(fromRaw: String?, body: String?): Result {
        val normalizedFrom = PhoneNumber.normalize(fromRaw)

        if (normalizedFrom != null && normalizedFrom in config.excludedNumbers) {
            return Result.Ignored(Result.Reason.EXCLUDED_NUMBER)
        }

        val raw = body?.trim() ?: ""
        if (raw.isEmpty()) return Result.Ignored(Result.Reason.EMPTY)

        val prefix = config.prefix.trim()
        if (prefix.isNotEmpty() && raw.startsWith(prefix)) {
            val payload = raw.removePrefix(prefix).trimStart()
            if (payload.isBlank()) return Result.Ignored(Result.Reason.EMPTY)
            return Result.Request(payload.trim(), normalizedFrom)
        }

        val donation = DonationParser.parse(raw)
        if (donation != null) return Result.Donation(donation.amount, donation.senderName, normalizedFrom)

        if (config.spamMarkers.any { it.isNotEmpty() && raw.contains(it, ignoreCase = true) }) {
            return Result.Ignored(Result.Reason.SPAM)
        }

        val payload = extractSong(raw) ?: return Result.Ignored(Result.Reason.PREFIX_REQUIRED)

        if (payload.isBlank()) return Result.Ignored(Result.Reason.EMPTY)
        return Result.Request(payload.trim(), normalizedFrom)
    }

    private fun extractSong(text: String): String? {
        val pfx = config.prefix.trim()
        return if (pfx.isNotEmpty() && text.startsWith(pfx)) {
            text.removePrefix(pfx).trimStart()
        } else if (config.requirePrefix) {
            null
        } else {
            text
        }
    }
}
