package com.beldara.lm.ui.queue

import com.beldara.lm.queue.SongRequest

/** 전화 버튼 — 요청자의 번호로 onCall 호출 */
internal class PhoneCallAction(
  private val onCall: (String) -> Unit,
  private val request: SongRequest,
) : () -> Unit {
  /**
   * Passes the number unchanged; any formatting is left to onCall.
   */
  override fun invoke() { request.phoneNumber?.let(onCall) }
}
