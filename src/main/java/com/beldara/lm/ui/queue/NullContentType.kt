package com.beldara.lm.ui.queue

/** 기본 contentType — 항상 null */
internal object NullContentType : (Any?) -> Any? {
  /**
   * Returning null puts every item in one content type for reuse.
   */
  override fun invoke(item: Any?): Any? = null
}
