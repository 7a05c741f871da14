package com.beldara.lm.sms

/**
 * Best-effort donor info extraction for messages classified as donations.
 *
 * Extracts the largest amount followed by "원" and the first Korean word of
 * 2–4 syllables that is not a common banking term.
 */
object DonationParser {
    data class Donation(
        val amount: Long,
        val senderName: String?,
    )

    private val AMOUNT_REGEX = Regex("""([0-9][0-9,]*)\s*원""")
    private val NAME_REGEX = Regex("[가-힣]{2,4}")
    private val COMMON_WORDS = setOf(
        "입금", "출금", "잔액", "송금", "이체", "승인", "결제", "은행", "발신", "국민",
        "신한", "우리", "하나", "농협", "기업", "카카오", "토스", "새마을", "수협",
        "부산", "대구", "광주", "전북", "경남", "제주", "케이", "뱅크",
    )

    fun parse(body: String?): Donation? {
        val text = body?.trim().orEmpty()
        if (text.isEmpty()) return null

        /**
         * Commas are dropped first, so "12,000원" gives 12000. Values overflowing Long are skipped,
         * and without any amount the result is null even if a name was found.
         */
        val amount = AMOUNT_REGEX.findAll(text)
            .mapNotNull { it.groupValues[1].replace(",", "").toLongOrNull() }
            .toList()
            .maxOrNull()
            ?: return null

        /**
         * Banking terms are passed over. senderName stays null when no other word qualifies.
         */
        val senderName = NAME_REGEX.findAll(text)
            .map { it.value }
            .firstOrNull { it !in COMMON_WORDS }

        return Donation(amount = amount, senderName = senderName)
    }
}
