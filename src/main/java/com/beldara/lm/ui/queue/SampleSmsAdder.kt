/*
 * The resulting SongRequest takes rawText and phoneNumber from the parser's result and is stamped
 * with the current time in epoch milliseconds.
 */
package com.beldara.lm.ui.queue

import com.beldara.lm.queue.QueueRepository
import com.beldara.lm.queue.SongRequest
import com.beldara.lm.sms.SmsParser
import kotlinx.coroutines.CoroutineScope

/** 테스트용 샘플 SMS 추가 — SmsParser 로 파싱한 뒤 QueueRepository 에 추가 */
internal class SampleSmsAdder(
  private val repo: QueueRepository,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val parser = SmsParser()
    val sample = "010-1234-5678" to "신청 가을에는 편지를"
    val parsed = parser.parse(sample.first, sample.second)
    // Any other parse result is dropped, and nothing is added.
    if (parsed is SmsParser.Result.Request) {
      val req =
        SongRequest(
          rawText = parsed.rawText,
          phoneNumber = parsed.phoneNumber,
          requestedAt = System.currentTimeMillis(),
        )
      repo.add(req)
    }
  }
}
