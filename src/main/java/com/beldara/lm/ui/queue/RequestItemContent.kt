/*
 * Renders one LazyColumn row by taking the request at the given index, formatting its time with
 * the shared SimpleDateFormat, and passing both to RequestCard with a dialer action.
 */
package com.beldara.lm.ui.queue

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.beldara.lm.queue.SongRequest
import java.text.SimpleDateFormat
import java.util.Date

internal class RequestItemContent(
  private val items: List<SongRequest>,
  private val timeFmt: SimpleDateFormat,
  private val context: Context,
) {
  /** Called from a LazyColumn's itemContent lambda with its scope and the item's index. */
  @Composable
  fun invoke(scope: LazyItemScope, index: Int) {
    // The index must lie within items.
    val req = items[index]
    // requestedAt holds epoch milliseconds, the unit Date expects.
    val time = timeFmt.format(Date(req.requestedAt))
    RequestCard(
      req,
      time,
      onCall = DialPhoneNumber(context),
    )
  }
}
