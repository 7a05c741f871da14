package com.beldara.lm.sms

/**
 * Logika parsowania treści nadesłanego SMS-a na zlecenia piosenek/TTS.
 *
 * Czysta klasa bez zależności od Androida.
 *
 * Wiadomość z prefiksem [Config.prefix] jest zawsze zleceniem. Pozostałe wiadomości
 * sprawdzane są najpierw przez [DonationParser] jako darowizna, a potem przez markery spamu.
 */
class SmsParser(private val config: Config = Config()) {

    data class Config(
        /** Opcjonalny prefiks komendy piosenki (wymagany gdy [requirePrefix] = true). */
        val prefix: String = "",
        val requirePrefix: Boolean = false,
        /** Numery z czarnej listy (np. operatora) - ignorowane. Porównanie po znormalizowanym numerze. */
        val excludedNumbers: Set<String> = emptySet(),
        /** Markery odrzucające śmieciowe/systemowe wiadomości (bez rozróżniania wielkości liter). */
        val spamMarkers: List<String> = listOf("", "", "", "", ""),
    )

    sealed interface Result {
        /** Zlecenie piosenki/TTS. */
        data class Request(val rawText: String, val phoneNumber: String?) : Result

        /** Darowizna: kwota i nadawca wpłaty jeśli dostępny. */
        data class Donation(val amount: Long, val senderName: String?, val phoneNumber: String?) : Result
        /** Wiadomość świadomie odrzucona z podanego powodu. */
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
