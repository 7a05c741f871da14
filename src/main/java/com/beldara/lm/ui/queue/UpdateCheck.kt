/*
 * Delegates to UpdateManager.check, suspending in whichever coroutine invokes it.
 */
package com.beldara.lm.ui.queue

import com.beldara.lm.update.UpdateManager
import kotlinx.coroutines.CoroutineScope

/** 업데이트 확인 실행 */
internal class UpdateCheck(
  private val updateManager: UpdateManager,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) { updateManager.check() }
}
