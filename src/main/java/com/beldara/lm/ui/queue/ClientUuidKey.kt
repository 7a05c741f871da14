/*
 * Stateless function object whose result ItemKeyAt returns as each row's key.
 */
package com.beldara.lm.ui.queue

import com.beldara.lm.queue.SongRequest

/** 항목 key — clientUuid 사용 */
internal object ClientUuidKey : (SongRequest) -> Any {
  override fun invoke(request: SongRequest): Any = request.clientUuid
}
