package com.beldara.lm

import com.beldara.lm.sms.DonationParser
import com.beldara.lm.sms.PhoneNumber
import com.beldara.lm.sms.SmsParser
import com.beldara.lm.sms.SmsParser.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ParserTest {
    @Test fun smsParserRules() {
        val parser = SmsParser(SmsParser.Config(prefix = "신청", excludedNumbers = setOf("01055556666")))
        assertEquals(Result.Ignored(Result.Reason.EXCLUDED_NUMBER), parser.parse("+82-10-5555-6666", "신청 봄날"))
        assertEquals(Result.Ignored(Result.Reason.EMPTY), parser.parse("01012345678", "   "))
        assertEquals(Result.Ignored(Result.Reason.EMPTY), parser.parse("01012345678", "신청  "))
        assertEquals(Result.Request("봄날", "01012345678"), parser.parse("010-1234-5678", " 신청  봄날 "))
        assertEquals(Result.Donation(5000, "김철수", null), parser.parse(null, "김철수 5,000원 입금"))
        // The empty default markers mark nothing; a real marker does.
        assertEquals(Result.Request("봄날", null), parser.parse(null, "봄날"))
        val spam = SmsParser(SmsParser.Config(spamMarkers = listOf("", "광고")))
        assertEquals(Result.Ignored(Result.Reason.SPAM), spam.parse(null, "(광고) 봄날"))
        val strict = SmsParser(SmsParser.Config(prefix = "신청", requirePrefix = true))
        assertEquals(Result.Ignored(Result.Reason.PREFIX_REQUIRED), strict.parse(null, "봄날"))
    }

    @Test fun donationParserRules() {
        assertEquals(DonationParser.Donation(30_000, "홍길동"), DonationParser.parse("[입금] 홍길동 1,000원 30,000원"))
        assertEquals(DonationParser.Donation(500, null), DonationParser.parse("국민 입금 500원"))
        assertNull(DonationParser.parse("홍길동 오천원"))
        assertNull(DonationParser.parse(null))
    }

    @Test fun phoneNumberRules() {
        assertEquals("01012345678", PhoneNumber.normalize("+82 10-1234-5678"))
        assertEquals("01012345678", PhoneNumber.normalize("0082-10-1234-5678"))
        assertEquals("12025550123", PhoneNumber.normalize("+1 202 555 0123"))
        assertNull(PhoneNumber.normalize("1234"))
        assertNull(PhoneNumber.normalize("010+1234+5678"))
        assertEquals("010-****-5678", PhoneNumber.mask("01012345678"))
        assertEquals("번호 없음", PhoneNumber.mask(""))
        assertEquals("021-234-5678", PhoneNumber.pretty("0212345678"))
        assertEquals("010-1234-5678", PhoneNumber.pretty("01012345678"))
        assertEquals("번호 없음", PhoneNumber.pretty(null))
    }
}
