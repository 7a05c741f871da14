/*
 * Resolves a list index to its request's key, for example via ClientUuidKey.
 */
package com.beldara.lm.ui.queue

import com.beldara.lm.queue.SongRequest

internal class ItemKeyAt(
  private val key: (SongRequest) -> Any,
  private val items: List<SongRequest>,
) : (Int) -> Any {
  override fun invoke(i: Int): Any = key(items[i])
}
